/*
 * Shows a GDPR consent screen and records the user's choice in the ads consent SDK. Callers
 * configure it through two static fields: listener for event callbacks, and messages for button
 * text, colours and whether the full text shows at once. Both are read in onCreate, so they must
 * be set before the activity starts, and they stay set for later launches. The intent extras
 * param_repeat, param_track_event and param_can_go_back control repeat mode, the tracked event
 * name and back navigation. The result stays RESULT_CANCELED unless a button is pressed.
 */
package com.meldaro.library.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class GDPRActivity extends AppCompatActivity {
    public static GdprListener listener;

    public interface GdprListener {
        void trackEvent(String action, boolean repeat);

        void onAccepted(boolean repeat);

        void onDeclined(boolean repeat);
    }

    public static GdprMessages messages;

    public interface GdprMessages {
        String getYesButtonText();

        String getNoButtonText();

        String getYesButtonColor();

        String getNoButtonTextColor();

        boolean isFullMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        //use default result to cancel
        setResult(Activity.RESULT_CANCELED);

        Toolbar toolbar = findViewById(R.id.toolbar_id);
        // If the theme already supplies an action bar, the layout's toolbar is hidden so only one
        // bar shows; either way getSupportActionBar is non-null below.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        // The up arrow appears only when back is allowed, and pressing it goes through
        // onBackPressed, which applies the same rule.
        getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack());

        final boolean repeat = getIntent().getBooleanExtra("param_repeat", false);

        TextView textView = findViewById(R.id.gdpr_message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(getString(R.string.gdpr_message));

        final TextView yes = findViewById(R.id.gdpr_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAccepted(repeat);
                }
                // Yes and No both return RESULT_OK; only the stored consent status, PERSONALIZED
                // or NON_PERSONALIZED, tells them apart.
                setResult(Activity.RESULT_OK);
                applyConsent(true);
                finish();
            }
        });

        final TextView no = findViewById(R.id.gdpr_no);
        no.setPaintFlags(no.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeclined(repeat);
                }
                setResult(Activity.RESULT_OK);
                applyConsent(false);
                finish();
            }
        });

        TextView learnMore = findViewById(R.id.gdpr_learn_more);
        learnMore.setPaintFlags(learnMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFullMessage();
            }
        });

        if (listener != null) {
            // The event name is null if the extra is absent and is passed to the listener
            // unchanged.
            listener.trackEvent(getIntent().getStringExtra("param_track_event"), repeat);
        }

        if (messages != null) {
            setTextIfNotEmpty(yes, messages.getYesButtonText());
            setTextIfNotEmpty(no, messages.getNoButtonText());
            if (!TextUtils.isEmpty(messages.getNoButtonTextColor())) {
                no.setTextColor(parseColorOrDefault(messages.getNoButtonTextColor(), android.R.color.black));
            }
            if (!TextUtils.isEmpty(messages.getYesButtonColor())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Background tint lists exist only from Lollipop, so older versions keep the
                    // layout's colour.
                    yes.setBackgroundTintList(ColorStateList.valueOf(parseColorOrDefault(messages.getYesButtonColor(), R.color.gdpr_agree)));
                }
            }
            // Full message mode opens with the short text and the Learn more link already hidden.
            if (messages.isFullMessage()) {
                showFullMessage();
            }
        }
    }

    private void showFullMessage() {
        // Hides the short text and the link and shows the full message, whose links are made
        // clickable by LinkMovementMethod.
        findViewById(R.id.gdpr_message_short).setVisibility(View.GONE);
        findViewById(R.id.gdpr_learn_more).setVisibility(View.GONE);
        findViewById(R.id.gdpr_message).setVisibility(View.VISIBLE);
    }

    private int parseColorOrDefault(String color, int defaultColor) {
        try {
            String col = color;
            // Example: FF0000 becomes #FF0000 before parsing; any failure, including an unknown
            // colour name, returns the given colour resource instead.
            if (!col.startsWith("#")) {
                col = "#" + col;
            }
            return Color.parseColor(col);
        } catch (Exception e) {
            return ContextCompat.getColor(this, defaultColor);
        }
    }

    private void setTextIfNotEmpty(TextView textView, String text) {
        if (isNotEmpty(text)) {
            textView.setText(text);
        }
    }

    private boolean isNotEmpty(String text) {
        // Whitespace-only text counts as empty, so the layout's default label stays.
        return text != null && text.trim().length() != 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Turns an OK result for request code 3331 into this screen's own OK result and closes the
        // screen; other results are ignored.
        if (requestCode == 3331 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void applyConsent(boolean consentPersonalized) {
        ConsentStatus consentStatus = consentPersonalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        ConsentInformation.getInstance(this).setConsentStatus(consentStatus);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless param_can_go_back is true, so a first-time prompt cannot be left
        // with back without answering; GdprConsent sets the extra only when repeat is true.
        if (canGoBack()) {
            super.onBackPressed();
        }
    }

    private boolean canGoBack() {
        return getIntent().getBooleanExtra("param_can_go_back", false);
    }
}
