/* Stand-in for the plug-in host's libcwxjlXY_v1d3_0309, which can't be had here: an empty library, so that Tool can load it. */
