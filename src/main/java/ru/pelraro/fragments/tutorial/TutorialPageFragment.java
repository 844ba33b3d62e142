/*
 * Shows one tutorial page whose text and image come from the resource ids stored as the
 * "param_string" and "param_drawable" int arguments.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;

public class TutorialPageFragment extends BaseMailboxFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.tutorial_page, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(getArguments().getInt("param_string"));
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(getArguments().getInt("param_drawable"));
        return view;
    }
}
