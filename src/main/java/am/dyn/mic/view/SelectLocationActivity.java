/*
 * Lets the user set or change the device's location by entering a passcode, which is sent to a
 * server together with device details. Each resume, deviceInfo captures the stored location id and
 * device fields, and findControl then rebuilds the screen from the stored location values. The
 * button opens a passcode dialog, and a valid entry leads to getLocation, which posts the request.
 * A success response stores the returned id, name and city, shows a confirmation and closes the
 * screen. Until a location id is stored, both the back arrow and the system back button stay
 * inactive.
 */
package am.dyn.mic.view;

import am.dyn.mic.R;
import am.dyn.mic.controller.CustomTypefaceSpan;
import am.dyn.mic.util.APIHandler;
import am.dyn.mic.util.SharedPreferencesManager;
import am.dyn.mic.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectLocationActivity extends Activity {

    /**
     * Request payload values. deviceInfo fills them, and it runs before findControl on every
     * resume, so getLocation always sends the values captured at the latest resume.
     */
    String newLocationId, deviceUniqueId, os, osVersion, company, model;

    ImageView imgBack;
    TextView txt, txtCurrentLocation,txtCity,txtName,txtVersion,txtAppVersion;
    Button btnChangeLocation;
    /**
     * Copied from the stored "newLocationId" preference by findControl and onBackPressed, or set
     * to "" when no id is stored.
     */
    String storedLocationId;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectlocation);

        // Created once here and reused for every request. Each response path in getLocation
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait...");


    }

    @Override
    protected void onResume() {
        super.onResume();
        // deviceInfo runs before findControl, so newLocationId is refreshed before the button that
        // can trigger a request is wired up.
        deviceInfo();
        findControl();
    }

    /**
     * Runs on every resume, not only once. It re-reads the views, re-applies fonts and listeners
     * and re-reads preferences, so the screen reflects a location saved since it was last shown.
     */
    public void findControl() {

        imgBack=findViewById(R.id.imgBack);
        txtCurrentLocation=findViewById(R.id.txtCurrentLocation);
        txtAppVersion=findViewById(R.id.txtAppVersion);
        txtVersion=findViewById(R.id.txtVersion);
        Log.d("SelectLocationActivity",txtCurrentLocation.getText().toString());
        String value=txtCurrentLocation.getText().toString();
        SpannableString styledString=new SpannableString(value);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue Light.ttf");
        Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue Medium.ttf");
        // The first 19 characters get the light face and the rest get the medium face. 19 is the
        // length of the "Current Location : " prefix built below. The layout's text must be at
        // least 19 characters long, or setSpan throws IndexOutOfBoundsException.
        styledString.setSpan(new CustomTypefaceSpan("",font),0,19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        styledString.setSpan(new CustomTypefaceSpan("",font2),19,value.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        txtCurrentLocation.setMovementMethod(LinkMovementMethod.getInstance());
        txtCurrentLocation.setText(styledString);


        // With no stored id, the back arrow is hidden. onBackPressed blocks the system back key in
        // the same case, so the user cannot leave without choosing a location.
        if (SharedPreferencesManager.read("newLocationId", "").equalsIgnoreCase("")) {
            storedLocationId = "";
            Log.d("SelectLocationActivity", "location null");
            imgBack.setVisibility(View.GONE);
        } else {
            storedLocationId = SharedPreferencesManager.read("newLocationId", "");
            Log.d("SelectLocationActivity", "location: " + storedLocationId);
            imgBack.setVisibility(View.VISIBLE);
        }

        txtCurrentLocation.setTypeface(Utils.getHelveticaNeueFont(this));
        txtAppVersion.setTypeface(Utils.getHelveticaNeueFont(this));
        txtVersion.setTypeface(Utils.getHelveticaNeueFont(this));
        txtAppVersion.setText("0.4");


        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnChangeLocation=findViewById(R.id.btnChangeLocation);

        // This check uses "locationName", a different key from the id check above. If the name is
        // empty, the button and label keep their layout text even when an id exists.
        if(SharedPreferencesManager.read("locationName", "").equalsIgnoreCase(""))
        {
            Log.d("HomeActivity","Location detail is null");
        }
        else {
            btnChangeLocation.setText("Change Location");
            // locationName is stored with a trailing ", ", so the two values join directly. For
            // example, name "Main" and city "Pune" give "Current Location : Main, Pune" (29
            // characters), and the medium face covers characters 19 to 29.
            String value1 = "Current Location : " +SharedPreferencesManager.read("locationName", "")+SharedPreferencesManager.read("locationCity", "");
            SpannableString styledString1 = new SpannableString(value1);
            Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue Light.ttf");
            Typeface font21 = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue Medium.ttf");
            styledString1.setSpan(new CustomTypefaceSpan("",font1),0,19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            styledString1.setSpan(new CustomTypefaceSpan("",font21),19,value1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            txtCurrentLocation.setMovementMethod(LinkMovementMethod.getInstance());
            txtCurrentLocation.setText(styledString1);
        }
        btnChangeLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeLocation();
            }
        });


    }



    public void deviceInfo() {

        // An empty stored id is sent to the server as the literal text "null", not as a JSON null
        // or an empty string.
        if (SharedPreferencesManager.read("newLocationId", "").equalsIgnoreCase("")) {
            newLocationId="null";
        } else {
            newLocationId=SharedPreferencesManager.read("newLocationId", "");
        }

        // ANDROID_ID identifies the device to the server together with the brand, model and OS
        // release below.
        deviceUniqueId= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        os="android";
        osVersion=Build.VERSION.RELEASE;
        company= Build.BRAND;
        model=Build.MODEL;

        Log.d("HomeActivity","newLocationId:  "+newLocationId);
        Log.d("HomeActivity","model:  "+Build.MODEL);
        Log.d("HomeActivity","company:  "+ Build.BRAND);
        Log.d("HomeActivity","osVersion:  "+ Build.VERSION.SDK +"("+Build.VERSION.RELEASE+")");
        Log.d("HomeActivity","deviceUniqueId:  "+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void changeLocation() {

        // The dialog cannot be dismissed by an outside tap, so it closes only through one of its
        // two buttons.
        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnSet = dialog.findViewById(R.id.btnSet);

        final EditText edtxtPasscode = dialog.findViewById(R.id.edtxtPasscode);


        // The existing filters are kept and the two new ones are placed in front of them. Filters
        // run in array order, so non-alphanumeric characters are removed first and the remainder
        // is then upper-cased. For example, typing "a-b 1" yields "AB1".
        ArrayList<InputFilter> curInputFilters = new ArrayList<>(Arrays.asList(edtxtPasscode.getFilters()));
        curInputFilters.add(0, new AlphaNumericInputFilter());
        curInputFilters.add(1, new InputFilter.AllCaps());
        InputFilter[] newInputFilters = curInputFilters.toArray(new InputFilter[curInputFilters.size()]);
        edtxtPasscode.setFilters(newInputFilters);

        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog closes before validation, so an empty or offline attempt shows a
                // toast and the user must reopen the dialog to try again.
                dialog.dismiss();
                Log.d("HomeActivity","Passcode entered");
                // Spaces and symbols are already stripped by the filter, so only an entirely empty
                // entry needs to be rejected here.
                if(edtxtPasscode.getText().toString().equalsIgnoreCase(""))
                {
                    Toast.makeText(SelectLocationActivity.this,"Passcode should not be empty!",Toast.LENGTH_LONG).show();
                }
                else
                {
                    if(Utils.isConnectedToInternet(SelectLocationActivity.this))
                    {
                        getLocation(edtxtPasscode.getText().toString());
                    }
                    else
                    {
                        Toast.makeText(SelectLocationActivity.this,"Please check your internet connection!",Toast.LENGTH_LONG).show();
                    }

                }
            }


        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }





    /**
     * The progress dialog is shown before the request is built, and each listener dismisses it. A
     * success response triggers a confirmation that finishes the activity, and a non-success
     * result shows a passcode error toast.
     */
    public void getLocation(final String passcode) {
        progressDialog.show();
        String url = APIHandler.restAPI.changeLocation;

        JSONObject data = new JSONObject();
        try{
            data.put("newLocationId",newLocationId);
            data.put("deviceUniqueId",deviceUniqueId);
            data.put("os",os);
            data.put("osVersion",osVersion);
            data.put("company",company);
            data.put("model",model);
            // The fixed "ChangeLocation" type is sent with the device fields and the passcode, and
            // newLocationId carries the previously stored id.
            data.put("type","ChangeLocation");
            data.put("passcode",passcode);

            APIHandler.getsharedInstance(SelectLocationActivity.this).executeObject(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressDialog.dismiss();
                    Log.d("Response_details",""+response.toString());
                    try {
                        // A response without a "result" key is only logged: no message is shown
                        // and nothing is stored.
                        if (response.has("result")) {
                            if(response.getString("result").equalsIgnoreCase("success"))
                            {
                                progressDialog.dismiss();
                                JSONObject json = response.getJSONObject("location");
                                // All get calls come before any write, so a missing key throws
                                // JSONException before preferences change, and the catch below
                                // only dismisses the progress dialog. Only id, name and city are
                                // stored, and the other fields go only to the log.
                                String id=json.get("id").toString();
                                String name=json.get("name").toString();
                                String city=json.get("city").toString();
                                String state=json.get("state").toString();
                                String passcode=json.get("passcode").toString();
                                String maintenanceStarttime=json.get("maintenanceStarttime").toString();
                                String maintenanceEndtime=json.get("maintenanceEndtime").toString();
                                Log.d("HomeActivity","Response:  "+id+"| "+name+"|"+city+"|"+state+" "+maintenanceStarttime+" "+maintenanceEndtime);
                                SharedPreferencesManager.write("newLocationId",id);
                                // The ", " separator is stored with the name, so every display of
                                // the location concatenates name and city without adding one.
                                SharedPreferencesManager.write("locationName",name+", ");
                                SharedPreferencesManager.write("locationCity",city);

                                AlertDialog.Builder alert = new AlertDialog.Builder(SelectLocationActivity.this);
                                alert.setMessage("Your location is changed successfully!");

                                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // This rebuilds the same label as findControl from the
                                        // values just written, just before finish closes the
                                        // screen.
                                        btnChangeLocation.setText("Change Location");
                                    String value1 = "Current Location : " +SharedPreferencesManager.read("locationName", "")+SharedPreferencesManager.read("locationCity", "");
                                    SpannableString styledString1 = new SpannableString(value1);
                                    Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue Light.ttf");
                                    Typeface font21 = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue Medium.ttf");
                                    styledString1.setSpan(new CustomTypefaceSpan("",font1),0,19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                    styledString1.setSpan(new CustomTypefaceSpan("",font21),19,value1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                    txtCurrentLocation.setMovementMethod(LinkMovementMethod.getInstance());
                                    txtCurrentLocation.setText(styledString1);
                                        finish();
                                    }
                                });

                                alert.show();


                            }
                            else
                            {

                                Toast.makeText(SelectLocationActivity.this, "Please enter the correct passcode!", Toast.LENGTH_LONG).show();
                                Log.d("HomeActivity","Fail");
                            }
                        }

                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    progressDialog.dismiss();
                    // Network and server errors both end here, and nothing in preferences is
                    // changed.
                    Toast.makeText(SelectLocationActivity.this, "Location could not be changed, please try again!", Toast.LENGTH_LONG).show();
                }
            },null);

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }









    @Override
    public void onBackPressed() {
        // When no id is stored, super is not called, so back presses are consumed and the activity
        // stays open.
        if (SharedPreferencesManager.read("newLocationId", "").equalsIgnoreCase("")) {
            storedLocationId = "";
            Log.d("SelectLocationActivity", "location null");

        } else {
            storedLocationId = SharedPreferencesManager.read("newLocationId", "");
            Log.d("SelectLocationActivity", "location: " + storedLocationId);
            super.onBackPressed();
        }

    }

    /**
     * Removes every character that Character.isLetterOrDigit rejects, which lets through Unicode
     * letters and digits beyond ASCII. It works on both typed and pasted text.
     */
    public static class AlphaNumericInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only keep characters that are alphanumeric
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }

            // If all characters are valid, return null, otherwise return only the valid ones
            return builder.length() == end - start ? null : builder.toString();
        }
    }
}
