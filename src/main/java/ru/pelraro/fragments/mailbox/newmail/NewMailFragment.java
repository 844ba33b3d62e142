package ru.pelraro.fragments.mailbox.newmail;

import ru.pelraro.fragments.AbstractWebViewHandlerFragment;

public class NewMailFragment extends AbstractWebViewHandlerFragment {
}
