/*
 * Lets a user look up traffic fines for a vehicle, entered either as a four-part new registration
 * number or, when a checkbox is ticked, as a two-part old one. submit checks the fields for the
 * chosen mode, builds a form-style query string, passes it to FineFetcher with this activity as
 * the callback, and shows a progress bar in place of the list. fineDetailsReceived or
 * errorOccurred then hide that progress bar and fill the count text and list. A number is stored
 * through FineTrackerDao, either automatically on submit or by hand with a remark, and each store
 * schedules a recurring check through FineCheckAlarmService. Ads load only when enabled, and a
 * loaded interstitial is shown whenever the screen finishes.
 */
package com.torrora.android.apps.fb.btp.fines;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torrora.android.apps.fb.btp.AdMobUtil;
import com.torrora.android.apps.fb.btp.BTPApplication;
import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.alarms.FineCheckAlarmService;
import com.torrora.android.apps.fb.btp.pojos.FineDetails;
import com.torrora.android.apps.fb.btp.provider.FineTrackerDao;
import com.torrora.android.apps.fb.btp.provider.FineTrackerObj;

import java.util.List;

/**
 * FineFetcher is given this activity as its callback, and both callback methods undo the loading
 * state that submit sets up.
 */
public class FindFinesActivity extends ActionBarActivity implements FineFetcher.FineFetcherCallBack {
    private static final String TAG = "FindFinesActivity";

    private Toolbar toolbar;

    private ListView listView;

    /**
     * The banner is looked up in both branches of onCreate, so it is non-null afterwards; the null
     * checks below only matter before that point.
     */
    private AdView adView = null;
    /**
     * Stays null when ads are disabled, which makes displayInterstitial do nothing.
     */
    private InterstitialAd interstitial = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_fines);

        // With ads off, the banner is still found but hidden, so it takes no space, and no
        // interstitial is created.
        if (BTPPreferences.isAdEnabled()) {
            AdRequest adRequest = AdMobUtil.getAdRequest(false);

            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequest);

            // The interstitial is loaded here, up front, with the same request as the banner, so
            // it may be ready by the time finish() tries to show it.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getResources().getString(R.string.adMob_ad_unit_id));
            interstitial.loadAd(adRequest);
        } else {
            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.list);

        // Must run after setContentView, because it looks up the number fields from the inflated
        // layout.
        registerTextChangeListner();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs in onStart; the action is cleared once handled, so a screen started with it
        // fills the fields and fetches only the first time it becomes visible.
        Intent intent = getIntent();
        if (intent != null) {
            if ("com.torrora.android.apps.fb.btp.SAVED_REG_NO_FETCH_FINE".equals(intent.getAction())) {
                EditText txtNewNum1 = (EditText) findViewById(R.id.txt_ff_no_1);
                EditText txtNewNum2 = (EditText) findViewById(R.id.txt_ff_no_2);
                EditText txtNewNum3 = (EditText) findViewById(R.id.txt_ff_no_3);
                EditText txtNewNum4 = (EditText) findViewById(R.id.txt_ff_no_4);

                CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_ff_old_num);

                EditText txtOldNum1 = (EditText) findViewById(R.id.txt_ff_old_num1);
                EditText txtOldNum2 = (EditText) findViewById(R.id.txt_ff_old_num2);

                // The oldNumber extra picks which group of fields is filled; the other group keeps
                // whatever text it already had.
                if (intent.getBooleanExtra("oldNumber", false)) {
                    oldNumChkBox.setChecked(true);
                    txtOldNum1.setText(intent.getStringExtra("oldReg1"));
                    txtOldNum2.setText(intent.getStringExtra("oldReg2"));
                } else {
                    oldNumChkBox.setChecked(false);
                    txtNewNum1.setText(intent.getStringExtra("newReg1"));
                    txtNewNum2.setText(intent.getStringExtra("newReg2"));
                    txtNewNum3.setText(intent.getStringExtra("newReg3"));
                    txtNewNum4.setText(intent.getStringExtra("newReg4"));
                }

                // Brings the enabled and visible state of the fields in line with the checkbox set
                // above, before submit validates against that same checkbox.
                toggleOldNum(null);
                // A null view is passed through to saveNumber, which does not use it on the
                // auto-save path.
                submit(null);
                intent.setAction(null);
            }
        }

        BTPApplication.sendAppTracker(getApplication(), TAG);
    }

    /**
     * Goes through the overridden finish(), so a loaded interstitial may appear on cancel.
     */
    public void cancel(View view) {
        finish();
    }

    public void submit(View view) {
        // With no network, the error goes through the same callback as a failed fetch, so the
        // message lands in the count text. A validation failure only shows a toast and leaves the
        // screen unchanged.
        if (!isNetworkConnected()) {
            errorOccurred(getResources().getString(R.string.connection_unavialable));
        } else {
            if (doValidation()) {
                StringBuffer vehNo = new StringBuffer();

                EditText txtNewNum1 = (EditText) findViewById(R.id.txt_ff_no_1);
                EditText txtNewNum2 = (EditText) findViewById(R.id.txt_ff_no_2);
                EditText txtNewNum3 = (EditText) findViewById(R.id.txt_ff_no_3);
                EditText txtNewNum4 = (EditText) findViewById(R.id.txt_ff_no_4);

                CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_ff_old_num);

                EditText txtOldNum1 = (EditText) findViewById(R.id.txt_ff_old_num1);
                EditText txtOldNum2 = (EditText) findViewById(R.id.txt_ff_old_num2);

                // Example: old-number fields "AB" and "123" give "txtOldReg1=AB&txtOldReg2=123",
                // while a new number gives four txtNewRegN pairs. Field text is appended exactly
                // as typed.
                if (oldNumChkBox.isChecked()) {
                    vehNo.append("txtOldReg1=");
                    vehNo.append(txtOldNum1.getText().toString());
                    vehNo.append("&txtOldReg2=");
                    vehNo.append(txtOldNum2.getText().toString());
                } else {
                    vehNo.append("txtNewReg1=");
                    vehNo.append(txtNewNum1.getText().toString());
                    vehNo.append("&txtNewReg2=");
                    vehNo.append(txtNewNum2.getText().toString());
                    vehNo.append("&txtNewReg3=");
                    vehNo.append(txtNewNum3.getText().toString());
                    vehNo.append("&txtNewReg4=");
                    vehNo.append(txtNewNum4.getText().toString());
                }

                FineFetcher fineFetcher = new FineFetcher(this);
                fineFetcher.fetchFineDetails(vehNo.toString());

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                TextView txtTotal = (TextView) findViewById(R.id.txt_ff_count);
                txtTotal.setText("Loading, please wait");

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.emptyListProgressBar);
                // Clearing the adapter empties the list, so the progress bar set as the empty view
                // is shown until a callback removes it.
                listView.setAdapter(null);
                listView.setEmptyView(progressBar);
                progressBar.setVisibility(View.VISIBLE);

                // Each submit that passes validation also stores the number if it is not already
                // stored; doValidation runs again inside saveNumber.
                saveNumber(view, true);
            }
        }
    }

    /**
     * Public entry point for a manual save: it asks for a remark before storing, and it does not
     * check for duplicates.
     */
    public void saveNumber(View view) {
        saveNumber(view, false);
    }

    /**
     * Builds a FineTrackerObj from whichever field group the checkbox selects. isAutoSave chooses
     * between a silent duplicate-checked insert and a dialog-driven insert with a remark.
     */
    private void saveNumber(View view, boolean isAutoSave) {
        if (doValidation()) {
            EditText txtNewNum1 = (EditText) findViewById(R.id.txt_ff_no_1);
            EditText txtNewNum2 = (EditText) findViewById(R.id.txt_ff_no_2);
            EditText txtNewNum3 = (EditText) findViewById(R.id.txt_ff_no_3);
            EditText txtNewNum4 = (EditText) findViewById(R.id.txt_ff_no_4);

            CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_ff_old_num);

            EditText txtOldNum1 = (EditText) findViewById(R.id.txt_ff_old_num1);
            EditText txtOldNum2 = (EditText) findViewById(R.id.txt_ff_old_num2);

            final FineTrackerObj ftObj = new FineTrackerObj();
            // The timestamp is taken when the entry is built, which for a manual save is before
            // the remark dialog is answered.
            ftObj.setTimeStamp(System.currentTimeMillis());

            if (oldNumChkBox.isChecked()) {
                ftObj.setOldNum(true);
                ftObj.setOldReg1(txtOldNum1.getText().toString());
                ftObj.setOldReg2(txtOldNum2.getText().toString());
            } else {
                ftObj.setOldNum(false);
                ftObj.setNewReg1(txtNewNum1.getText().toString());
                ftObj.setNewReg2(txtNewNum2.getText().toString());
                ftObj.setNewReg3(txtNewNum3.getText().toString());
                ftObj.setNewReg4(txtNewNum4.getText().toString());
            }

            // Auto-save compares the entry against every stored one with isSameVehicleNo and
            // inserts only when none matches; the toast appears only on insert.
            if (isAutoSave) {
                final FineTrackerDao dao = new FineTrackerDao(this);

                try {
                    boolean found = false;

                    final List<FineTrackerObj> objs = dao.getAllFineTrackerObjs();

                    if (objs != null && objs.size() > 0) {
                        for (FineTrackerObj obj : objs) {
                            if (obj.isSameVehicleNo(ftObj)) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        dao.insert(ftObj);
                        Toast.makeText(this, "Vehicle number stored automatically for future use.",
                                Toast.LENGTH_LONG).show();
                    }

                    // The recurring alarm is scheduled even when the number was already stored.
                    // Failures are only printed, with no message to the user.
                    FineCheckAlarmService.setRecurringAlarm(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Manual save: nothing is written until OK is pressed, and dismissing the dialog
                // any other way stores nothing.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                AlertDialog.Builder remarksBuilder = new AlertDialog.Builder(this);

                final EditText input = new EditText(this);
                input.setHint(R.string.fine_tracker_remarks_example);

                input.requestFocus();

                remarksBuilder.setView(input);
                remarksBuilder.setMessage(R.string.title_fine_tracker_remarks);
                remarksBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface diag, int which){
                        String value = input.getText().toString();
                        if (value != null) {
                            ftObj.setRemarks(value);
                        }
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(FindFinesActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        final FineTrackerDao dao = new FineTrackerDao(FindFinesActivity.this);

                        try {
                            // Unlike auto-save, this path does not look for an existing entry
                            // first, so the same number can be stored more than once.
                            dao.insert(ftObj);

                            Toast.makeText(FindFinesActivity.this, "Vehicle number saved successfully",
                                    Toast.LENGTH_LONG).show();

                            FineCheckAlarmService.setRecurringAlarm(FindFinesActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(FindFinesActivity.this, "Unable to save the vehicle number",
                                    Toast.LENGTH_LONG).show();
                        }
                        diag.dismiss();
                    }
                });

                remarksBuilder.create().show();
            }
        }
    }

    /**
     * Opens the saved-numbers list in FineTrackerActivity, using the SHOW_SAVED_REG_NOS action to
     * pick that mode.
     */
    public void loadNumber(View view) {
        Intent showSavedNumbers = new Intent(this, FineTrackerActivity.class);
        showSavedNumbers.setAction("com.torrora.android.apps.fb.btp.SHOW_SAVED_REG_NOS");
        showSavedNumbers.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(showSavedNumbers);
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, so it is
        // active only while the activity is.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the activity itself is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every way out that calls finish() passes through here, including cancel and the toolbar
        // up button, whose onBackPressed finishes by default.
        if (BTPPreferences.isAdEnabled()) {
            displayInterstitial();
        }
        super.finish();
    }

    /**
     * Shows the interstitial only if it has already finished loading; otherwise nothing is shown
     * and nothing waits for it.
     */
    public void displayInterstitial() {
        if (interstitial != null) {
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }

    /**
     * Checks only that fields are non-empty, never their content. In old-number mode both parts
     * are required, and focus moves to the first part on failure. In new-number mode parts 1, 2
     * and 4 are required, and part 3 may be blank.
     */
    private boolean doValidation() {
        CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_ff_old_num);

        if (oldNumChkBox.isChecked()) {
            EditText txtOldNum1 = (EditText) findViewById(R.id.txt_ff_old_num1);
            EditText txtOldNum2 = (EditText) findViewById(R.id.txt_ff_old_num2);

            if (txtOldNum1.getText() == null || txtOldNum1.getText().length() == 0
                    || txtOldNum2.getText() == null || txtOldNum2.getText().length() == 0) {
                Toast.makeText(this, "Old No is invalid", Toast.LENGTH_LONG).show();
                txtOldNum1.requestFocus();
                return false;
            }
        } else {
            EditText txtNewNum1 = (EditText) findViewById(R.id.txt_ff_no_1);
            EditText txtNewNum2 = (EditText) findViewById(R.id.txt_ff_no_2);
            EditText txtNewNum4 = (EditText) findViewById(R.id.txt_ff_no_4);

            if (txtNewNum1.getText() == null || txtNewNum1.getText().length() == 0
                    || txtNewNum2.getText() == null || txtNewNum2.getText().length() == 0
                    || txtNewNum4.getText() == null || txtNewNum4.getText().length() == 0) {
                Toast.makeText(this, "Vehicle No is invalid", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    /**
     * New-number fields are only disabled and stay visible, while old-number fields are also
     * hidden with INVISIBLE, which keeps their layout space.
     */
    public void toggleOldNum(View view) {
        CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_ff_old_num);

        EditText txtNewNum1 = (EditText) findViewById(R.id.txt_ff_no_1);
        EditText txtNewNum2 = (EditText) findViewById(R.id.txt_ff_no_2);
        EditText txtNewNum3 = (EditText) findViewById(R.id.txt_ff_no_3);
        EditText txtNewNum4 = (EditText) findViewById(R.id.txt_ff_no_4);

        EditText txtOldNum1 = (EditText) findViewById(R.id.txt_ff_old_num1);
        EditText txtOldNum2 = (EditText) findViewById(R.id.txt_ff_old_num2);

        if (oldNumChkBox.isChecked()) {
            txtNewNum1.setEnabled(false);
            txtNewNum2.setEnabled(false);
            txtNewNum3.setEnabled(false);
            txtNewNum4.setEnabled(false);

            txtOldNum1.setEnabled(true);
            txtOldNum1.setVisibility(View.VISIBLE);
            txtOldNum2.setEnabled(true);
            txtOldNum2.setVisibility(View.VISIBLE);

            txtOldNum1.requestFocus();
        } else {
            txtNewNum1.setEnabled(true);
            txtNewNum2.setEnabled(true);
            txtNewNum3.setEnabled(true);
            txtNewNum4.setEnabled(true);

            txtOldNum1.setEnabled(false);
            txtOldNum1.setVisibility(View.INVISIBLE);
            txtOldNum2.setEnabled(false);
            txtOldNum2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves focus forward once part 1, 2 or 3 holds exactly two characters; part 4 has no
     * listener. Because the test is for exactly two, pasting three or more characters at once does
     * not advance focus.
     */
    private void registerTextChangeListner() {
        final EditText txtNewNum1 = (EditText) findViewById(R.id.txt_ff_no_1);
        final EditText txtNewNum2 = (EditText) findViewById(R.id.txt_ff_no_2);
        final EditText txtNewNum3 = (EditText) findViewById(R.id.txt_ff_no_3);
        final EditText txtNewNum4 = (EditText) findViewById(R.id.txt_ff_no_4);

        txtNewNum1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtNewNum1.getText().toString().length() == 2) {
                    txtNewNum2.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtNewNum2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtNewNum2.getText().toString().length() == 2) {
                    txtNewNum3.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtNewNum3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtNewNum3.getText().toString().length() == 2) {
                    txtNewNum4.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The screen starts with focus on part 2, not part 1.
        txtNewNum2.requestFocus();
    }

    /**
     * Hides the progress bar and removes it as the empty view. For a non-empty list it sums the
     * amounts and shows the rows; the vehicle argument is not read here.
     */
    @Override
    public void fineDetailsReceived(List<FineDetails> fines, FineTrackerObj vehicle) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.emptyListProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        listView.setEmptyView(null);

        TextView txtTotal = (TextView) findViewById(R.id.txt_ff_count);

        if (fines != null && fines.size() > 0) {
            int amount = 0;
            for (FineDetails fine : fines) {
                // Each amount must be a plain integer string, since Integer.parseInt throws
                // otherwise. For example, "100" and "250" give "Total of 2 violation(s) of worth
                // Rs 350".
                amount += Integer.parseInt(fine.getAmount());
            }

            String msg = "Total of " + fines.size() + " violation(s) of worth Rs " + amount;
            txtTotal.setText(msg);
            listView.setAdapter(new FineDetailArrayAdapter(this, fines));
            // The red colour is set only on this branch, and nothing here sets it back.
            txtTotal.setTextColor(getResources().getColor(R.color.violation_red));
        } else {
            // For a null or empty result the list keeps the null adapter set by submit, so it
            // shows nothing.
            txtTotal.setText("No violations found");
        }
    }

    @Override
    public void errorOccurred(String message) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.emptyListProgressBar);
        progressBar.setVisibility(View.INVISIBLE);
        listView.setEmptyView(null);

        TextView txtTotal = (TextView) findViewById(R.id.txt_ff_count);
        txtTotal.setText(message);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Any active network counts as connected; the code does not check whether that network is
        // actually connected.
        return ni != null;
    }
}
