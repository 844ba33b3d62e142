package ru.pelraro.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import gmail.google.mail.app.launch.AppLauncher;
import mailservice.Mail;
import mailservice.MailService;
import mailservice.Mailbox;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import gmail.google.mail.app.R;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.Message;
import ru.pelraro.mailapp.ConfirmationMailRuActivity;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.mailbox.content.SignedIn;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.RegistrationMailRuFragment;
import ru.pelraro.widget.DateEditor;

/**
 * A registration confirmed on the confirmation screen the form opens, against the mail service
 * stand-in (which prints the codes and captchas it sends): a new user goes from the own service's
 * sign-in form through the registration form, and the code sent to the phone confirms it, so the
 * mailbox is registered with it and added as an account; by secret question, the account keeps
 * the password the service gives. A new MyCom mailbox is registered by phone first, then its form.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmRegistrationTest {

    private ByteArrayOutputStream mPrinted;
    private PrintStream mOut;
    private MailService mService;

    @Before
    public void setUp() throws Exception {
        mService = AppLauncher.startMailService("");
        mOut = System.out;
        mPrinted = SignedIn.teeOut();
    }

    @After
    public void tearDown() {
        System.setOut(mOut);
        mService.stop();
    }

    /** The rest of the line that the service printed after the text. */
    private String printed(String text) throws Exception {
        SignedIn.waitFor(() -> mPrinted.toString("UTF-8").contains(text));
        String after = mPrinted.toString("UTF-8").substring(mPrinted.toString("UTF-8").lastIndexOf(text) + text.length());
        return after.substring(0, after.indexOf('\n')).trim();
    }

    private ConfirmationMailRuActivity confirmation(String action, String password) {
        AccountData data = new AccountData("Ivan", "Petrov", new GregorianCalendar(1990, 4, 17), AccountData.Sex.MAN,
                "ivan", "pelraro.ru", password);
        Intent intent = new Intent().putExtra("confirmation_action", action).putExtra("account_data", data);
        return Robolectric.buildActivity(ConfirmationMailRuActivity.class, intent).setup().get();
    }

    @Test
    public void questionConfirmedRegistrationKeepsTheServicesPassword() throws Exception {
        ConfirmationMailRuActivity activity = confirmation("confirmation_question_action", null);
        ((EditText) activity.findViewById(R.id.answer)).setText("Moscow");
        String captcha = printed("captcha: ");
        SignedIn.waitFor(() -> ((ImageView) activity.findViewById(R.id.captcha_image)).getDrawable() != null);
        ((EditText) activity.findViewById(R.id.captcha)).setText(captcha);
        activity.findViewById(R.id.confirm).performClick();
        SignedIn.waitFor(() -> activity.isFinishing());

        assertEquals(mService.account("ivan@pelraro.ru").password,
                AccountManager.get(activity).getPassword(new Account("ivan@pelraro.ru", Authenticator.ACCOUNT_TYPE)));
    }

    @Test
    public void newUserRegistersFromTheSignInScreen() throws Exception {
        mService.addAccount("ivan@pelraro.ru", "secret1");
        MailRuLoginActivity login = Robolectric.buildActivity(MailRuLoginActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
        login.onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, EmailServiceResources.MailServiceResources.MAILRU));
        login.getSupportFragmentManager().executePendingTransactions();
        ViewGroup form = (ViewGroup) login.getLoginFragment2().getView();
        form.getChildAt(form.getChildCount() - 1).performClick();
        login.getSupportFragmentManager().executePendingTransactions();
        assertTrue(String.valueOf(login.getLoginFragment2()), login.getLoginFragment2() instanceof RegistrationMailRuFragment);

        View view = login.getLoginFragment2().getView();
        ((EditText) view.findViewById(R.id.text_first_name)).setText("Ivan");
        ((EditText) view.findViewById(R.id.text_second_name)).setText("Petrov");
        ((RadioButton) view.findViewById(R.id.gender_male)).setChecked(true);
        ((DateEditor) view.findViewById(R.id.birth)).setDate(new GregorianCalendar(1990, 4, 17));
        ((EditText) view.findViewById(R.id.password)).setText("secret12");
        ((CheckBox) view.findViewById(R.id.reg_checkbox_for_rules)).setChecked(true);
        EditText address = (EditText) view.findViewById(R.id.text_login);
        address.setText("ivan");
        view.findViewById(R.id.button_reg_next).performClick();
        // the address is taken: the form says so and stays
        SignedIn.waitFor(() -> shows(view, login.getString(R.string.rf_alternative_email_exists)));
        address.setText("ivan.petrov");
        view.findViewById(R.id.button_reg_next).performClick();
        SignedIn.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        AccountData data = (AccountData) intent.getSerializableExtra("account_data");
        assertEquals("1990-05-17", String.format("%tF", data.getBirthday()));

        ConfirmationMailRuActivity activity = Robolectric.buildActivity(ConfirmationMailRuActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.phone)).setText("+7 916 123-45-67");
        activity.findViewById(R.id.send_code).performClick();
        // the number goes in its plain form
        String code = printed("(signup, +79161234567): ");
        EditText field = (EditText) activity.findViewById(R.id.code);
        SignedIn.waitFor(() -> field.isEnabled());
        field.setText(code);
        activity.findViewById(R.id.confirm).performClick();
        SignedIn.waitFor(() -> activity.isFinishing());

        mailservice.Account registered = mService.account("ivan.petrov@pelraro.ru");
        assertEquals("Ivan Petrov +79161234567", registered.firstName + " " + registered.lastName + " " + registered.phone);
        Account account = new Account("ivan.petrov@pelraro.ru", Authenticator.ACCOUNT_TYPE);
        assertEquals("secret12", AccountManager.get(activity).getPassword(account));
        assertEquals("DEFAULT", AccountManager.get(activity).getUserData(account, "type"));
    }

    /** The MyCom form's Registration: a new mailbox of the phone, signed in with its token, and its Inbox list. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.HostAccountManager.class) // the launcher's screen: the rows show
    public void newMyComMailboxIsRegisteredByPhone() throws Exception {
        FragmentActivity main = SignedIn.registerByPhone("dan", "+79161234567");
        assertEquals("Dan Brown +79161234567", mService.account("dan@my.com").name + " " + mService.account("dan@my.com").phone);
        Account account = new Account("dan@my.com", Authenticator.ACCOUNT_TYPE);
        assertEquals("SMS 79161234567", AccountManager.get(main).getUserData(account, "type") + " " + AccountManager.get(main).getUserData(account, "phone_number"));
        assertEquals(mService.account("dan@my.com").password, AccountManager.get(main).getPassword(account));

        // a pull while the main screen's own load runs joins it and brings only what that load read
        SignedIn.endRequests();
        Mailbox.Message mail = new Mailbox.Message();
        mail.from = "Ann <ann@pelraro.ru>";
        mail.subject = "Welcome";
        mail.thread = mail.id;
        Mail.mailbox(mService.account("dan@my.com")).messages.put(mail.id, mail);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.findViewById(R.id.swipe), "refreshListener").onRefresh();
        SignedIn.waitFor(() -> SignedIn.findText(main.getWindow().getDecorView(), "Welcome") != null);
    }

    private static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}
