package ru.pelraro.share.attach;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.share.IntentMatcher;
import ru.pelraro.share.IntentParser;
import ru.pelraro.share.MailIntentProcessor;
import ru.pelraro.share.MyselfIntentProcessor;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Makes the parsers of what other apps share into a new mail: a "mailto:" address and the
 * e-mail extras give the recipients, the subject and text extras give subject and body, and every
 * shared file (the data URI, EXTRA_STREAM, one or several) becomes an attachment through the
 * first attach handler that takes it. A file no handler could read is reported as the parsing
 * exception. An intent with none of these is read from its clip data.
 */
@LogConfig(logLevel = Level.D, logTag = "ShareParametersParser")
public final class ShareParametersParser {
    private static final Log LOG = Log.getLog(ShareParametersParser.class);

    private ShareParametersParser() {
    }

    /**
     * @return a parser of a shared intent into a new mail.
     */
    public static IntentParser createSharingParser(Context context) {
        NewMailParameters.Builder builder = new NewMailParameters.Builder();
        MailIntentProcessor processor = new MailIntentProcessor(builder, new ClipDataMatcher(builder, context));
        addMatchers(processor, builder, context);
        return processor;
    }

    /**
     * @return a parser of a shared intent into a mail to the current account itself.
     */
    public static IntentParser createSelfParser(Context context) {
        NewMailParameters.Builder builder = new NewMailParameters.Builder();
        MailIntentProcessor processor = new MyselfIntentProcessor(context, builder, new ClipDataMatcher(builder, context));
        addMatchers(processor, builder, context);
        return processor;
    }

    public static IntentParser getInstance(Context context) {
        return createSharingParser(context);
    }

    private static void addMatchers(MailIntentProcessor processor, NewMailParameters.Builder builder, Context context) {
        processor.addMatcher(new AddressMatcher(builder));
        processor.addMatcher(new TextMatcher(builder));
        processor.addMatcher(new FilesMatcher(builder, context));
    }

    /**
     * Reads the recipients, subject and body of a "mailto:" URI and the e-mail extras.
     */
    static final class AddressMatcher implements IntentMatcher {
        private final NewMailParameters.Builder mBuilder;

        AddressMatcher(NewMailParameters.Builder builder) {
            mBuilder = builder;
        }

        @Override
        public boolean matches(Intent intent) {
            boolean matched = false;
            Uri data = intent.getData();
            if (data != null && "mailto".equalsIgnoreCase(data.getScheme())) {
                matched = readMailto(data);
            }
            String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
            String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
            mBuilder.setRecipients(to).setCc(cc).setBcc(bcc);
            return matched || to != null || cc != null || bcc != null;
        }

        private boolean readMailto(Uri data) {
            // "mailto:a@x,b@y?subject=..&body=..&cc=.." is opaque: its parts are read by hand.
            String rest = data.getSchemeSpecificPart();
            if (rest == null) {
                return false;
            }
            int query = rest.indexOf('?');
            String addresses = query >= 0 ? rest.substring(0, query) : rest;
            if (!TextUtils.isEmpty(addresses)) {
                mBuilder.setRecipients(TextUtils.split(addresses, ","));
            }
            if (query >= 0) {
                Uri parameters = Uri.parse("mailto://x" + rest.substring(query));
                mBuilder.setSubject(parameters.getQueryParameter("subject"));
                mBuilder.setBody(parameters.getQueryParameter("body"));
                String cc = parameters.getQueryParameter("cc");
                String bcc = parameters.getQueryParameter("bcc");
                if (!TextUtils.isEmpty(cc)) {
                    mBuilder.setCc(TextUtils.split(cc, ","));
                }
                if (!TextUtils.isEmpty(bcc)) {
                    mBuilder.setBcc(TextUtils.split(bcc, ","));
                }
            }
            return true;
        }
    }

    /**
     * Reads the subject and text extras.
     */
    static final class TextMatcher implements IntentMatcher {
        private final NewMailParameters.Builder mBuilder;

        TextMatcher(NewMailParameters.Builder builder) {
            mBuilder = builder;
        }

        @Override
        public boolean matches(Intent intent) {
            CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            mBuilder.setSubject(subject).setBody(text);
            return subject != null || text != null;
        }
    }

    /**
     * Attaches every shared file through the first handler that takes it.
     */
    static final class FilesMatcher implements IntentMatcher {
        private final NewMailParameters.Builder mBuilder;
        private final List<AttachHandler> mHandlers;

        FilesMatcher(NewMailParameters.Builder builder, Context context) {
            mBuilder = builder;
            mHandlers = new ArrayList<>();
            mHandlers.add(new FileAttachHandler(builder, context));
            mHandlers.add(new PicasaAttachHandler(builder, context));
            mHandlers.add(new CursorAttachHandler(builder, context));
        }

        @Override
        public boolean matches(Intent intent) {
            List<Uri> uris = sharedUris(intent);
            for (Uri uri : uris) {
                attach(intent, uri);
            }
            return !uris.isEmpty();
        }

        void attach(Intent intent, Uri uri) {
            Intent single = new Intent(intent.getAction());
            single.setData(uri);
            single.addFlags(intent.getFlags());
            try {
                for (AttachHandler handler : mHandlers) {
                    if (handler.matches(single)) {
                        return;
                    }
                }
                mBuilder.setParsingException(new IllegalArgumentException("unsupported attachment " + uri));
            } catch (RuntimeException e) {
                LOG.w("cannot attach " + uri, e);
                mBuilder.setParsingException(e);
            }
        }

        private static List<Uri> sharedUris(Intent intent) {
            List<Uri> uris = new ArrayList<>();
            Uri data = intent.getData();
            if (data != null && !"mailto".equalsIgnoreCase(data.getScheme())) {
                uris.add(data);
            }
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    uris.addAll(streams);
                }
            } else {
                Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
                if (stream instanceof Uri) {
                    uris.add((Uri) stream);
                }
            }
            uris.removeAll(Collections.singleton(null));
            return uris;
        }
    }

    /**
     * For an intent no other matcher took: its clip data, text as the body and URIs as
     * attachments.
     */
    static final class ClipDataMatcher implements IntentMatcher {
        private final NewMailParameters.Builder mBuilder;
        private final FilesMatcher mFiles;

        ClipDataMatcher(NewMailParameters.Builder builder, Context context) {
            mBuilder = builder;
            mFiles = new FilesMatcher(builder, context);
        }

        @Override
        public boolean matches(Intent intent) {
            if (Build.VERSION.SDK_INT < 16 || intent.getClipData() == null) {
                return false;
            }
            ClipData clip = intent.getClipData();
            boolean matched = false;
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                if (item.getUri() != null) {
                    mFiles.attach(intent, item.getUri());
                    matched = true;
                } else if (item.getText() != null) {
                    mBuilder.setBody(item.getText());
                    matched = true;
                }
            }
            return matched;
        }
    }
}
