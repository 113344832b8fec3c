/*
 * Shows a small dialog with two radio buttons for choosing how the user authenticates, and returns
 * the chosen button's text as the "msg" extra with RESULT_OK. The "check" extra preselects bio
 * when true and clave when false. A change of selection, a click on either button, or the back key
 * each end the dialog with the current choice, so tapping the option already selected still closes
 * it.
 */
package br.com.telvoria.e_digitalcl.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import br.com.telvoria.e_digitalcl.R;

public class Pop extends Activity {

    public RadioGroup radioGroup;
    public String msg;
    public RadioButton clave;
    public RadioButton bio;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popwindow);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window from the screen; for example, 1080 by 1920 pixels gives 864 by 576.
        getWindow().setLayout((int)(width*.80), (int)(height*.30));

        clave = findViewById(R.id.clave);
        bio = findViewById(R.id.bio);
        // getExtras() must be non-null here, so whoever starts this activity has to pass the
        // "check" extra.
        boolean call = getIntent().getExtras().getBoolean("check");

        // The preselection happens before any listener is attached, so it does not close the
        // dialog.
        if(call){
            bio.toggle();
        }else{
            clave.toggle();
        }

        radioGroup = findViewById(R.id.radioGroup);
        // Returns the text of whichever button is now checked, or the empty string when none is.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                radioGroup = findViewById(R.id.radioGroup);
                Intent i = new Intent();
                RadioButton rb = findViewById(radioGroup.getCheckedRadioButtonId());
                if (rb != null) {
                    msg = rb.getText().toString();
                } else {
                    msg = "";
                }
                i.putExtra("msg", msg);
                setResult(Activity.RESULT_OK, i);
                finish();

            }
        });

        // Clicking the button that is already checked fires no checked-change event, so this
        // listener makes such a click close the dialog too.
        View.OnClickListener radioClickListener = new View.OnClickListener() {public void onClick(View v) {
            radioGroup = findViewById(R.id.radioGroup);
            Intent i = new Intent();
            RadioButton rb = findViewById(radioGroup.getCheckedRadioButtonId());
            if (rb != null) {
                msg = rb.getText().toString();
            } else {
                msg = "";
            }
            i.putExtra("msg", msg);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        };

        bio.setOnClickListener(radioClickListener);
        clave.setOnClickListener(radioClickListener);

    }

    /**
     * Also records the current selection as an OK result when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        radioGroup = findViewById(R.id.radioGroup);
        Intent i = new Intent();
        RadioButton rb = findViewById(radioGroup.getCheckedRadioButtonId());
        if (rb != null) {
            msg = rb.getText().toString();
        } else {
            msg = "";
        }
        i.putExtra("msg", msg);
        setResult(Activity.RESULT_OK, i);
    }

    /**
     * Back returns the current selection as an OK result instead of cancelling.
     */
    @Override public void onBackPressed()
    {
        radioGroup = findViewById(R.id.radioGroup);
        Intent i = new Intent();
        RadioButton rb = findViewById(radioGroup.getCheckedRadioButtonId());
        if (rb != null) {
            msg = rb.getText().toString();
        } else {
            msg = "";
        }
        i.putExtra("msg", msg);
        setResult(Activity.RESULT_OK, i);
        finish();
    }




}
