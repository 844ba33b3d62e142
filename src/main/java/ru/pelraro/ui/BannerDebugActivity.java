/*
 * Shows a banner's debug info with each line break doubled. A long press copies the text to the
 * clipboard, and the share button sends it as plain text through an ACTION_SEND intent.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.ClipboardCopyListener;

public class BannerDebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner_debug_activity);
        // The launching intent must carry extra_info. Every newline becomes two, so each line is
        // followed by a blank line.
        final String text = getIntent().getStringExtra("extra_info").replace("\n", "\n\n");
        TextView view = ((TextView) findViewById(R.id.text));
        view.setText(text);
        view.setOnLongClickListener(new ClipboardCopyListener(R.string.advertising, text));

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText(text);
            }
        });
    }

    public static boolean isDebugBuild() {
        // Every comparison is against the literal release, so as written this returns false.
        return "release".equals("alpha") || "release".equals("branchAlpha") || "release".equals("debug");
    }

    private void shareText(String text) {
        Intent mailIntent = new Intent();
        mailIntent.setAction(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_TEXT, text);
        mailIntent.setType("text/plain");
        startActivity(mailIntent);
    }
}
