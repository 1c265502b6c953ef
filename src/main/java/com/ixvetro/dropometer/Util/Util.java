package com.ixvetro.dropometer.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.AccountsActivity;
import com.ixvetro.dropometer.UI.IndividualProjectDetailActivity;
import com.ixvetro.dropometer.UI.ProjectsActivity;
import com.ixvetro.dropometer.config.ActivatorQR;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.service.TaskManager;
import com.ixvetro.libdropometer.util.SNTPClient;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
    General utility class
 */

public class Util {

    private static Toast smallToast;
    private static Toast largeToast;
    private static Activity myActivity;

    public static boolean AI_ENABLED = false;
    public static boolean AI_ACTIVE = false;
    public static String AI_ACTIVE_SP = "AI_ACTIVE_SP";

    /**
     * Send appropriate data about the current trial through email.
     * @param mProject Project being sent
     * @param context Context
     */
    public static void sendDataByEmail(Project mProject, Context context) {
        String trialString;
        DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        // The CSV file must be written before the intent is built, because its path is attached
        // below.
        String path = TrialJSON.convertToCSV(mProject, context);
        trialString = TrialJSON.convertToString(mProject, context);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s %s",
                context.getString(R.string.email_subject), dateFormat.format(new Date())));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "%s\n%s\n\n%s",
                trialString, context.getString(R.string.email_body), context.getString(R.string.email_end)));

        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                "com.ixvetro.dropometer.tilted.fileprovider", new File(path)));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_sender_chooser)));
        Log.w("UTILCLASS", "Chooser finish");
    }

    public static void sendDataByEmail(Project mProject, List<IndividualProjectDetail> selected, Context context) {
        String trialString;
        DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String path = TrialJSON.convertSelectedToCSV(mProject, selected, context);
        trialString = TrialJSON.convertSelectedToString(mProject, selected,context);
        File attachment = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s %s",
                context.getString(R.string.email_subject), dateFormat.format(new Date())));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), "%s\n%s\n\n%s",
                trialString, context.getString(R.string.email_body), context.getString(R.string.email_end)));

        // If the file is missing, the chooser still opens with only the subject and text.
        if(attachment.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    "com.ixvetro.dropometer.tilted.fileprovider", attachment));
        }else {
            IxvetroLogger.writeLine("UTILCLASS","File does not exist");
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_sender_chooser)));
        Log.w("UTILCLASS", "Chooser finish");
    }

    public static void share(String filePath, Context context) {
        DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        File attachment = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                "com.ixvetro.dropometer.tilted.fileprovider", attachment));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_sender_chooser)));
        Log.w("UTILCLASS", "Chooser finish");
    }

    /**
     * Refresh the activity list view.
     * @param p New project
     * @param context Context
     */
    public static void updateList(Project p, Context context) {
        //Projects activity
        try {
            IxvetroLogger.writeLine("UTILCLASS","Updating list");
            // Only one of the two casts can succeed. The failing one throws ClassCastException,
            // which is caught and logged, so the matching activity's list alone is refreshed and
            // any other context does nothing.
            ProjectsActivity pr = (ProjectsActivity)context;
            pr.updateListView();
        }catch (Exception e) {
            IxvetroLogger.writeLine("Adding project", "Bad class");
        }
        //Project activity
        try {
            IxvetroLogger.writeLine("UTILCLASS","Updating list");
            IndividualProjectDetailActivity ip = (IndividualProjectDetailActivity) context;
            ip.updateListView(p);
        }catch (Exception e) {
            IxvetroLogger.writeLine("Adding project", "Bad class");
        }
    }

    /**
     * interpolates data points
     * @param x X data point
     * @param x1 X1 data point
     * @param x2 X2 data point
     * @param y1 Y1 data point
     * @param y2 Y2 data point
     * @return Unknown Y point
     */
    public static int solveY(int x, int x1, int x2, int y1, int y2) {
        // Returns 0 for a vertical segment instead of dividing by zero.
        if((x2 - x1) == 0) return 0;
        // Integer division truncates toward zero. For example, x=5, x1=0, x2=10, y1=0, y2=3 gives
        // 15/10 = 1, then + 0 = 1.
        return (((y2 - y1) * (x - x1)) / (x2 - x1)) + y1;
    }

    /**
     * Displays a short system message above the bottom bar
     * @param activity the activity calling the status message
     * @param message the message to be displayed
     */
    public static void displaySystemStatusMessage(final Activity activity, final CharSequence message) {
        activity.runOnUiThread(() -> {
            // smallToast is shared with displayShortSystemStatusMessage. A call made while one is
            // alive reuses it via setText instead of stacking a new toast.
            if (smallToast == null) {
                smallToast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
                // Toast.getView() returns null for text toasts from Android R on, so custom
                // gravity, background and text size are applied only below R.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    smallToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 400);
                    ViewGroup group = (ViewGroup) smallToast.getView();

                    Drawable bg = activity.getDrawable(R.drawable.background_status_message);
                    group.setBackground(bg);
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(16);
                    // Re-showing on every 1000 ms tick keeps the toast visible for about 7 s,
                    // longer than LENGTH_LONG allows. onFinish then clears smallToast so the next
                    // call builds a fresh one.
                    CountDownTimer toastCountDown = new CountDownTimer(7000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            smallToast.show();
                        }

                        public void onFinish() {
                            smallToast.cancel();
                            smallToast = null;
                        }
                    };
                    smallToast.show();
                    toastCountDown.start();
                }
                else
                    smallToast.show();
            } else {
                smallToast.cancel();
                smallToast.setText(message);
                smallToast.show();
            }
        });
    }

    /**
     * Displays a short system message above the bottom bar
     * @param activity the activity calling the status message
     * @param message the message to be displayed
     */
    public static void displayShortSystemStatusMessage(final Activity activity, final CharSequence message,boolean help) {
        // The message is shown if it is not help text (help == false), or if help is turned on in
        // Config.
        if(Config.isHelpActivated(activity) || !help) {
            IxvetroLogger.writeLine("UTILCLASS","short message");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (smallToast == null) {
                    smallToast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        smallToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 400);
                        ViewGroup group = (ViewGroup) smallToast.getView();

                        Drawable bg = activity.getDrawable(R.drawable.background_status_message);
                        group.setBackground(bg);
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(16);
                        // A single 1000 ms tick, so the pre-R toast is re-shown about once and
                        // cleared after roughly one second.
                        CountDownTimer toastCountDown = new CountDownTimer(1000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                smallToast.show();
                            }

                            public void onFinish() {
                                smallToast.cancel();
                                smallToast = null;
                            }
                        };
                        smallToast.show();
                        toastCountDown.start();
                    }
                    else
                        smallToast.show();
                } else {
                    smallToast.cancel();
                    smallToast.setText(message);
                    smallToast.show();
                }
            }
        });
        }
    }

    /**
     * Displays a large system message above the bottom bar
     * @param activity the activity calling the status message
     * @param message the message to be displayed
     */
    public static void displayLargeSystemStatusMessage(final Activity activity, final CharSequence message,boolean help) {
        if(Config.isHelpActivated(activity) || !help) {
            activity.runOnUiThread(() -> {
                TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                        new int[]{android.R.attr.actionBarSize});
                // Raw pixel height of the theme's action bar, or 0 if the theme does not define
                // it.
                int actionBarSize = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();

                if (largeToast == null) {
                    largeToast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Lifts the toast above the action bar plus eight content paddings. For
                        // example, a 56 px bar and 16 px padding give 56 + 128 = 184 px.
                        largeToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, actionBarSize + (8 * activity.getResources().getDimensionPixelSize(R.dimen.content_padding)));
                        ViewGroup group = (ViewGroup) largeToast.getView();

                        Drawable bg = activity.getDrawable(R.drawable.background_large_status_message);
                        group.setBackground(bg);
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(14);
                        CountDownTimer toastCountDown = new CountDownTimer(7000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                largeToast.show();
                            }

                            public void onFinish() {
                                largeToast.cancel();
                                largeToast = null;
                            }
                        };
                        largeToast.show();
                        toastCountDown.start();
                    }
                    else
                        largeToast.show();
                } else {
                    largeToast.cancel();
                    largeToast.setText(message);
                    largeToast.show();
                }
            });
        }
    }

    /**
     * Default alert dialog
     * @param title title of the dialog
     * @param message message of the dialog
     * @param activity in which the activity is placed
     * @return Dialog builder
     */
    public static AlertDialog.Builder createAlertDialog(String title, String message, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // Passing a null message throws a NullPointerException here. An empty one leaves the
        // dialog without a message.
        if(!message.isEmpty())
            builder.setMessage(message);
        return builder;
    }

    /**
     * Sets and error message for a text view.
     * @param activity Calling activity
     * @param view text view to send the error
     * @param errorMessage error message
     */
    public static void setError(Activity activity, final TextView view, final String errorMessage) {
        activity.runOnUiThread(() -> view.setError(errorMessage));
    }

    /**
     * Display a dialog that asks the user to sign out.
     * @param activity calling activity
     */
    public static void showLogOutDialog(AppCompatActivity activity) {
        AlertDialog signOutDialog = new AlertDialog.Builder(activity)
                .setView(LayoutInflater.from(activity).inflate(R.layout.sign_out_dialog_bg, null))
                .create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background with a 20 px inset lets the custom layout draw its own shape
        // and keeps it off the screen edges.
        InsetDrawable inset = new InsetDrawable(back, 20);
        signOutDialog.getWindow().setBackgroundDrawable(inset);
        // The buttons come from the inflated layout and are looked up in the show listener, once
        // the dialog's views exist.
        signOutDialog.setOnShowListener(dialog -> {
            Button btnAccept = signOutDialog.findViewById(R.id.btnAccept);
            Button btnCancel = signOutDialog.findViewById(R.id.btnCancel);

            btnAccept.setOnClickListener(v -> {
                    Intent signInActivityIntent = new Intent(activity, AccountsActivity.class);
                    signInActivityIntent.putExtra("sign_out", true);
                    activity.startActivity(signInActivityIntent);
                    // Finishes every activity in the task, so Back cannot return to signed-in
                    // screens after AccountsActivity opens with sign_out set.
                    activity.finishAffinity();
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            });

            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
        });
        signOutDialog.show();
    }

    /**
     * Display a popup dialog with the given message.
     * @param activity calling activity
     * @param message message to show
     */
    public static void showPopupMessageDialog(AppCompatActivity activity, String message) {
        AlertDialog popupDialog = new AlertDialog.Builder(activity)
                .setView(LayoutInflater.from(activity).inflate(R.layout.poup_message_dialog, null))
                .create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        popupDialog.getWindow().setBackgroundDrawable(inset);
        popupDialog.setOnShowListener(dialog -> {
            Button btnCancel = popupDialog.findViewById(R.id.btnCancel);
            TextView tvMessage = popupDialog.findViewById(R.id.tvMessage);
            tvMessage.setText(message);
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                // The flag is reset only when the dialog is closed with this button.
                IndividualProjectDetailActivity.isDialogShowing = false;
            });
        });
        popupDialog.show();
    }



    /**
     * Returns if two points are near enough to treat as a the same point.
     * @param a First point
     * @param b Second point
     * @return True if they are near, false otherwise.
     */
    public static boolean isNearPoint(int a, int b) {
        // Absolute difference strictly below 75. For example, 100 and 174 are near, while 100 and
        // 175 are not.
        return a > b ? (a - b < 75) : b - a < 75;
    }

    /**
     * Reads a file and returns a string with its contents.
     * @param fileName File Path
     * @return File contents
     * @throws IOException If file cannot be read
     */
    public static String readFile(File fileName) throws IOException {
        // Every line, including the last, is followed by "\n", whatever its original line ending.
        // An empty file gives "".
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        StringBuilder sb = new StringBuilder();
        String line = br.readLine();

        while (line != null) {
            sb.append(line);
            sb.append("\n");
            line = br.readLine();
        }
        br.close();
        return sb.toString();
    }

    /**
     * Hash a string.
     * @param toHash String to be hashed
     * @return Hex SHA-256 digest, an empty string for null input, "-1" if the algorithm is unavailable
     */
    @Nonnull
    public static String getHash(String toHash) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            // The null check comes after getInstance, so "-1" takes precedence only when SHA-256
            // is unavailable.
            if (toHash == null)
                return "";

            byte[] hash = digest.digest(toHash.getBytes());
            StringBuilder hexString = new StringBuilder();

            for (byte aHash : hash) {
                // Pads single-digit bytes so each byte is exactly two hex characters. For example,
                // 0x0A gives "0a", and the SHA-256 result is always 64 characters.
                if ((0xff & aHash) < 0x10) {
                    hexString.append("0").append(Integer.toHexString((0xFF & aHash)));
                } else {
                    hexString.append(Integer.toHexString(0xFF & aHash));
                }
            }
            return hexString.toString();
        }catch (NoSuchAlgorithmException e) {
            return "-1";
        }
    }

    /**
     * Changes the mirror status for the given task manager.
     * @param mTaskManager Task manager to operate with
     * @param item Menu item to change text
     * @param activity Current Activity
     * @param account Current account signed in
     * @param p Project being sent
     * @param ipd Trial information
     */
    public static void switchMirror(@Nonnull TaskManager mTaskManager, @Nonnull MenuItem item, @Nonnull Activity activity,
                                    @Nullable String account, @Nullable Project p, @Nullable IndividualProjectDetail ipd,
                                    @Nullable MirrorCallback callback) {
        // Each menu title names the action that the next click will perform.
        if(mTaskManager.isMirroring()) {
            item.setTitle(activity.getString(R.string.activate_mirror));
            mTaskManager.stopMirror();
        }else {
            item.setTitle(R.string.stop_mirror);
            mTaskManager.ActivateMirror(activity,account,p,ipd,callback);
        }
    }

    public interface InputDialogListener {
        void onPositiveClick(DialogInterface dialog,String input);
        void onNeutralClick();
        void onNegativeClick();
    }

    /**
     * Default text input dialog
     * @param context could be activity
     * @param listener to handle interactions
     * @param button1 positive answer
     * @param button2 neutral answer
     * @param button3 negative answer
     * @param title dialog title
     * @param message dialog message
     */
    public static void showTextInputDialog(Context context, final InputDialogListener listener, String button1, String button2, String button3, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Title");


        // Set up the input
        final EditText input = new EditText(context);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setTitle(title);
        builder.setMessage(message);
        // A null label leaves out that button and its listener callback.
        if(button1 != null)
            builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onPositiveClick(dialog,input.getText().toString());
                }
            });

        if(button2 != null)
            builder.setNeutralButton(button2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNeutralClick();
                }
            });

        if(button3 != null)
            builder.setNegativeButton(button3, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeClick();
                    // Only the negative button cancels explicitly. The positive and neutral
                    // buttons rely on AlertDialog dismissing itself after the click.
                    dialog.cancel();
                }
            });

        builder.show();
    }

    /**
     * Call back to handle SNTP query response
     */
    static com.ixvetro.libdropometer.util.SNTPClient.Listener timeListener = (rawDate,date,ex) -> {
        if(rawDate == null) {
            displayLargeSystemStatusMessage(myActivity,"Error verificating the app, verify there is internet connection",false);
            IxvetroLogger.writeLine("UTILCLASS",ex.getMessage());
            myActivity.finishAndRemoveTask();
        }
        String strValid = "26/01/2023";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Any parse failure is swallowed, and the app then keeps running.
        try{
            Date strDate = sdf.parse(strValid);
            Date nowDate = sdf2.parse(rawDate);
            // Closes the app when the network time is past the same hardcoded end date checked in
            // er_activation. This guards against a phone clock set back.
            if (nowDate.after(strDate)) {
                displayLargeSystemStatusMessage(myActivity,"Error validating the app check that the phone date is correct",false);
                myActivity.finishAndRemoveTask();
            }
        }catch (Exception ignore) {}
    };

    /**
     * Compares today's date with the hardcoded end date of the pre-activation.
     * While it is still valid, a network time query is started whose listener
     * closes the app if the network date is after the end date.
     * @param activity The Launcher Activity
     * @return True if the pre-activation is still valid, false otherwise or on error.
     */
    public static boolean er_activation(Activity activity){
        // Only builds with the PREACT flag use the time-limited pre-activation. Other builds
        // always get false.
        if(!BuildConfig.PREACT)
            return false;
        myActivity = activity;
        String strValid = "26/01/2023";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try{
            Date strDate = sdf.parse(strValid);
            Date nowDate = new Date();

            // The result arrives asynchronously. A true return means only that the local clock is
            // before the end date, and the network check may still close the app afterwards.
            if (nowDate.before(strDate)) {
                SNTPClient.getDate(Calendar.getInstance().getTimeZone(),timeListener);
                IxvetroLogger.writeLine("Account","preact return true");
                return true;
            }
        }catch (Exception ignore) {}
        return false;
    }

    /**
     * Default progress dialog
     * @param progressDialog object that keeps the actual state
     * @param activity calling activity
     * @param message message of the dialog
     * @return progressdialog
     */
    public static KProgressHUD showProgress(KProgressHUD progressDialog, Activity activity,int message) {
        // Any previous HUD is dismissed first. Callers must store the returned instance, because
        // reassigning the parameter does not change their reference.
        hideProgress(progressDialog);
        progressDialog = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(activity.getString(message))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        return progressDialog;
    }

    /**
     * Hide progress dialog
     * @param progressDialog object that keeps the actual state
     */
    public static void hideProgress(KProgressHUD progressDialog) {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Method to extract the example data included in the apk
     * @param context Parent in which the function is called
     * @param trialPath Path to store extracted files
     */
    public static void extractTrialData(Activity context,String trialPath) {

        ZipInputStream zis = null;
        try {
            IxvetroLogger.writeLine("UTILCLASS", "Extracting trial data");
            IxvetroLogger.writeLine("UTILCLASS", "Target directory: " +  trialPath);

            zis = new ZipInputStream(context.getAssets().open("demo.zip"));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                // Each entry is resolved under trialPath, and parent directories are created as
                // needed. Existing files are overwritten.
                File file = new File(trialPath, ze.getName());
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (! dir.isDirectory() && ! dir.mkdirs()){
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        }catch (FileNotFoundException e) {
            IxvetroLogger.writeLine("UTILCLASS", "FNF error extracting trial data");
            e.printStackTrace();
            displaySystemStatusMessage(context,"Error extracting trial data, contact support");
        } catch (IOException e) {
            IxvetroLogger.writeLine("UTILCLASS", " IO error extracting trial data");
            e.printStackTrace();
            displaySystemStatusMessage(context,"Error extracting trial data, contact support");
        }finally {
            if (zis!=null){
                try {
                    zis.close();
                } catch (IOException e) {
                    IxvetroLogger.writeLine("UTILCLASS","error closing zip file");
                    IxvetroLogger.writeLine("UTILCLASS",e.getMessage());
                }
            }
        }
    }

    /**
     * Checks whether today is before the given date
     * @param date String in the format yyyy-MM-dd
     * @return true if today is before the given date
     */
    public static boolean checkDate(String date) {
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Parsed as midnight in the default time zone, so the given day itself already returns
            // false.
            Date strDate = sdf.parse(date);

            Date nowDate = new Date();

            if(nowDate.before(strDate)) {
                return true;
            }
        }catch (Exception e) {
            IxvetroLogger.writeLine("UTILCLASS","Error parsing the server date");
        }
        return false;
    }

    /**
     * Verify if we have a valid AI date in the shared preferences
     * @param context Parent in which the function is called
     * @return True if we have a valid date, False otherwise
     */
    public static boolean verifyAI(Activity context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "AI_SP", Context.MODE_PRIVATE);
        String date = sharedPref.getString(ActivatorQR.AI_KEY,null);
        if(date !=null) {
            //If we have a saved date, we verify that is correct
            if(checkDate(date)) {
               //If correct set an ai enabled
                AI_ENABLED = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles the AI active state in the shared preferences and in AI_ACTIVE.
     * @param context Parent in which the function is called
     */
    public static void toggleAI(Activity context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "AI_SP", Context.MODE_PRIVATE);
        boolean current = sharedPref.getBoolean(AI_ACTIVE_SP,false);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Flips the persisted flag and mirrors it in AI_ACTIVE. apply() writes to disk
        // asynchronously.
        if(current) {
            editor.putBoolean(AI_ACTIVE_SP,false);
            AI_ACTIVE = false;
        }else {
            editor.putBoolean(AI_ACTIVE_SP,true);
            AI_ACTIVE = true;
        }
        editor.apply();
    }

    /**
     * Verify if the user has an active state in the automatic AI recognition
     * @param context Parent in which the function is called
     * @return True if AI is enabled
     */
    public static boolean isAIActive(Activity context) {
        // The stored active flag counts only while the saved AI date is still valid. AI_ACTIVE
        // itself is not updated here.
        if(!verifyAI(context)) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(
                "AI_SP", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(AI_ACTIVE_SP,false);
    }

    /**
     * Scan a project for files.
     * @param filePath Initial path
     * @return Pair with all the images and the thumbnails found.
     */
    public static Pair<List<String>,List<String>> scanFolder(String filePath) {
        List<String> images = new ArrayList<>();
        List<String> thumbnails = new ArrayList<>();

        File filepath = new File(filePath);

        // Lists one level only, with no recursion. A missing path or a plain file gives two empty
        // lists.
        if(filepath.isDirectory()) {
            File[] files = filepath.listFiles();
            if(files != null) {
                for(File f : files) {
                    String name = f.getName();
                    //Candidate to image
                    if(name.toUpperCase().endsWith(".TIFF") || (name.toUpperCase().endsWith(".RAW"))) {
                        images.add(f.getAbsolutePath());
                    }

                    //Candidate to thumbnail
                    if(name.toUpperCase().endsWith(".PNG")) {
                        thumbnails.add(f.getAbsolutePath());
                    }
                }
            }
        }

        return new Pair<>(images,thumbnails);
    }

    /**
     * Method to recover the images inside a project that are missing from the trial data
     * @param project Project being recovered
     * @param context Parent in which the function is called
     * @param trials List of the current trials in the TrialData.json
     * @param images All the possible images available
     * @return Number of strays/lost items found
     */
    public static int recoverImages(Project project, Context context, List<IndividualProjectDetail> trials, Pair<List<String>,List<String>> images) {
        int recoveredImages = 0;

        for(IndividualProjectDetail trial : trials) {
            if(trial.getmImagePath() != null && !trial.getmImagePath().isEmpty()) {
                for(String image: images.first) {
                    if(image.equals(trial.getmImagePath())) {
                        images.first.remove(image);
                        break;
                    }
                }
            }
        }

        for(String image: images.first) {
            IndividualProjectDetail trial = new IndividualProjectDetail();
            trial.setmImagePath(image);

            // With project path "/p" and name "Foo", the image "/p/Foo_12_a.tiff" gives trialInfo
            // "12_a.tiff" and trial number 12. A path without the prefix is used whole, and its
            // first "_" field must still parse as an int.
            String prefix = project.getProjectPath() + '/' + project.getProjectName() + "_";
            String trialInfo = image.startsWith(prefix) ? image.substring(prefix.length()) : image;

            try {
                trial.setmTrialNumber(Integer.parseInt(trialInfo.split("_")[0]));
            } catch (NumberFormatException e) {
                IxvetroLogger.writeLine("UTILCLASS","Skipping unrecognized image name: " + image);
                continue;
            }

            String imageThumbnail = null;
            for(String thumb : images.second) {
                // A thumbnail is claimed only if its path contains the full prefix plus trialInfo.
                // Each thumbnail is claimed at most once.
                if(thumb.contains(project.getProjectPath() + '/' + project.getProjectName() + "_" + trialInfo)) {
                    imageThumbnail = thumb;
                    images.second.remove(thumb);
                    break;
                }
            }

            if(imageThumbnail != null) {
                trial.setmImageThumbnail(imageThumbnail);
            }else {
                Bitmap b = ImageAnalyzer.readImage(image,null);
                String[] pathParts = image.split("/");
                String imageName = pathParts[pathParts.length-1];
                // Drops the extension, so "Foo_12.raw" and "Foo_12.tiff" become "Foo_12".
                imageName = imageName.substring(0,imageName.lastIndexOf('.'));
                try {
                    File newThumb = com.ixvetro.libdropometer.util.Util.createThumbFile(imageName, new File(project.getProjectPath()));
                    com.ixvetro.libdropometer.util.Util.createThumbnail(b, newThumb);

                    trial.setmImageThumbnail(newThumb.getAbsolutePath());
                }catch(IOException e) {
                    IxvetroLogger.writeLine("thumbnail","Creating thumbnail: path is null");
                }
            }
            // The count includes images whose thumbnail could not be created. Those are still
            // added as pending trials, only without a thumbnail.
            recoveredImages++;
            //Save the stray to pending trial class
            TrialJSON.addPendingTrial(trial);
        }

        // Pending trials are written once, after the loop. This runs even when nothing was
        // recovered.
        TrialJSON.writePendingTrial(project.getTrialFilePath());
        return recoveredImages;
    }
}
