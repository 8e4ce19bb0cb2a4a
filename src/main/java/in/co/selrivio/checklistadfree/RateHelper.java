/*
 * Shows a two-button dialog asking for a rating. Choosing Rate sends an ACTION_VIEW intent for
 * this package's market: page, and a toast takes its place when no app can open that link. A new
 * dialog is built and shown on each call, so the caller decides when to ask.
 */
package in.co.selrivio.checklistadfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Asks the user to rate the app and opens its store page when they agree.
 */
public class RateHelper {
    private final Context context;

    public RateHelper(Context context) {
        this.context = context;
    }

    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate MyDoList");
        builder.setMessage("If you enjoy using MyDoList, please take a moment to rate it. Thanks for your support!");
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                // With no app to handle the market: scheme, startActivity throws, and the catch
                // turns that into a long toast instead of a crash.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context,
                            "Sorry, can not open the store.  " +
                                    "Do you have the latest Google Play installed?",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // A null listener just closes the dialog.
        builder.setNegativeButton("No, thanks", null);
        builder.show();
    }
}
