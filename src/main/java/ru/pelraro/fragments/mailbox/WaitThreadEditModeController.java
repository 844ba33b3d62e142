/*
 * Thread-list edit mode that makes its move-complete dialogs with
 * WaitForActionDialogComplereFactory and passes selected ids straight through as thread ids.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.mailbox.content.EditorFactory;

public class WaitThreadEditModeController extends ThreadListEditModeController{
    protected WaitThreadEditModeController(MailsAbstractFragment fragment) {
        super(fragment, new WaitForActionDialogComplereFactory());
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] itemIds) {
        // The adapter is not used here: each selected id is turned into text directly, so the ids
        // must already be thread ids. For example, a Long 42 becomes "42".
        final String availableItemIds[] = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            final Comparable<?> item = itemIds[i];
            availableItemIds[i] = String.valueOf(item);
        }
        return new EditorFactory.ThreadEditorFactory(availableItemIds);
    }
}
