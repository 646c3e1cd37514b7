/* Stand-in for FMOD Ex (libfmodex), which can't be had here: an empty library, so that main can load it. */
