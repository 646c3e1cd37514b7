/*
 * Supplies the text input dialog the engine asks for. It shows an edit box preset with the given
 * text. OK hands the typed string to toolkit.endInput, and Cancel calls toolkit.endInput with no
 * argument.
 */
package com.mimeren.guandu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.valmenex.main;
import org.valmenex.toolkit;

public class startup extends main {
    @Override
    public void showInput(String txt)
    {
        final EditText inputview=new EditText(this);  
        inputview.setText(txt);
        new AlertDialog.Builder(this).setView(inputview)  
            .setPositiveButton(getString(R.string.OK),  new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {
                    toolkit.endInput(inputview.getText().toString());
                }  
            })  
            .setNegativeButton(getString(R.string.cancel),  new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {
                    toolkit.endInput();
                }  
            }).create().show();
    }
}
