/*
 * Shows a list of message suggestions in a list view, using one text row each and a tagged holder
 * so recycled rows skip the view lookup. The list is supplied through setMessages and is read on
 * each count, item and view call.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.fragments.mailbox.MessageSuggestion;

public class MessageSuggestionAdapter extends BaseAdapter {

    private static class ViewHolder
    {
        TextView suggestionText;
    }

    private List<MessageSuggestion> messages;
    private Context context;

    public MessageSuggestionAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is not reached before setMessages.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return messages != null ? messages.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        String message = messages.get(position).getWord();

        ViewHolder holder;
        if(convertView == null)
        {
            // Inflated with no parent, so the layout's own root layout parameters are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.search_suggest_message, null);
            holder = new ViewHolder();
            holder.suggestionText = (TextView) convertView.findViewById(R.id.suggestion);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null word leaves a recycled row showing the text of the item it last displayed.
        if(message != null)
        {
            holder.suggestionText.setText(message);
        }
        return convertView;
    }

    /**
     * Stores the reference only; the owner must call notifyDataSetChanged for the view to update.
     */
    public void setMessages(List<MessageSuggestion> messages)
    {
        this.messages = messages;
    }

}
