/*
 * Form dialog for entering a name. The arguments carry the login, the previous name and a
 * serializable UserDataValidator, and createContentView fills a text field with the previous name.
 * onPositiveAction validates the trimmed input and shows the validator's error as a toast on
 * failure. On success it sends all arguments plus the new name under "arg_name" to the target
 * fragment's onActivityResult.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class NameInputDialog extends BaseFormDialog {

    private static final String ARG_PREV_NAME = "arg_prev_name";

    private static final String ARG_LOGIN = "arg_login";

    private static final String ARG_VALIDATOR = "arg_validator";

    private static final String ARG_NAME = "arg_name";

    public static NameInputDialog newInstance(int titleRes, String login, String name, UserDataValidator validator) {
        // Rejected early because createContentView calls length() on this value.
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        NameInputDialog dialog = new NameInputDialog();
        dialog.setArguments(createArguments(titleRes, login, name, validator));
        return dialog;
    }

    private EditText nameInput;

    protected static Bundle createArguments(int titleRes, String login, String prevName, UserDataValidator validator) {
        // Resolves to an inherited two-int createArguments, with 0 passed for the message id.
        Bundle args = createArguments(titleRes, 0);
        args.putSerializable(ARG_LOGIN, login);
        args.putString(ARG_PREV_NAME, prevName);
        // The validator travels in the bundle, so its class must be Serializable.
        args.putSerializable(ARG_VALIDATOR, validator);
        return args;
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View view = super.createContentView(inflater);

        String prevName = getArguments().getString(ARG_PREV_NAME);

        nameInput = (EditText) view.findViewById(R.id.text);
        nameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameInput.setText(prevName);
        nameInput.setSelection(prevName.length());
        nameInput.setOnFocusChangeListener(this);
        // Limits typed input to 30 characters.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the focus listener registered in createContentView when the view goes away.
        nameInput.setOnFocusChangeListener(null);
    }

    @Override
    protected void onPositiveAction() {
        // Without a target fragment there is nowhere to deliver the name, so the click does
        // nothing.
        if (getTargetFragment() != null) {
            // Trimmed before validation, so "  Ann " is checked and returned as "Ann".
            String name = nameInput.getText().toString().trim();

            UserDataValidator.Result result = ((UserDataValidator) getArguments().getSerializable(ARG_VALIDATOR)).getValidationResult(name);
            if (result.isError()) {
                Toast.makeText(getActivity(), result.getErrorMessage(getActivity()), Toast.LENGTH_SHORT).show();
            } else {
                Intent data = new Intent();
                data.putExtras(getArguments());
                data.putExtra(ARG_NAME, name);

                // Delivered by calling the target directly with the target request code, not
                // through an activity result.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
        }
    }
}
