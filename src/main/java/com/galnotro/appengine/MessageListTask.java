/*
 * Rebuilds the message list on the UI thread: it clears messageMenu and owner.messages, reloads
 * stored texts from the registry and adds one row per text with code 13. In mode 2, with a local
 * name and a selected device, each row shows the text with placeholders filled for that device,
 * while owner.messages keeps raw texts in the same order. The previous messageIndex is reselected
 * if still in range, else reset to 0.
 */
package com.galnotro.appengine;

import unnamed.StringUtils;

public final class MessageListTask implements Runnable {
    private final MainUI owner;

    public MessageListTask(MainUI aMainUI) {
        this.owner = aMainUI;
    }

    public final void run() {
        String text;
        String[] names;
        boolean decorate = false;

        // Returns early when the menu, vector or registry is not there yet.
        if (owner.messageMenu == null) {
            return;
        }

        if (owner.messages == null) {
            return;
        }

        if (owner.registry == null) {
            return;
        }

        int count = 0;
        decorate = owner.mode == 2;

        // Runs first so placeholders use the device highlighted in deviceMenu.
        owner.selectCurrentDevice();
        owner.messageMenu.clearItems();
        owner.messages.removeAllElements();

        try {
            count = owner.registry.getNameCount();
            owner.messageCount = count;
            names = owner.registry.getNames();
        } catch (Exception e) {
            // A registry failure becomes a RuntimeException with the database error text in the
            // current language.
            throw new RuntimeException(MainUI.getDbErrors()[MainUI.languageOf(owner)]);
        }

        try {
            if (names != null) {
                int i = 0;

                for (i = 0; i < names.length; i++) {
                    owner.messages.addElement(names[i]);
                    text = names[i];

                    if (decorate && (owner.localName != null) && (owner.selectedDevice != null)) {
                        text = StringUtils.formatTemplate(text, owner.localName, owner.selectedDevice.displayName,
                                owner.firstName, owner.lastName, owner.nickname);
                    }

                    owner.messageMenu.addItemWithIcons(text, null, null, null, 13);
                }

                owner.pendingCount = owner.messageCount;

                // Example: with 3 rows and messageIndex 5 the index resets to 0.
                if ((owner.messageIndex < owner.messageMenu.getItemCount()) && (owner.messageIndex >= 0)
                        && (owner.messageMenu.getItemCount() > 0)) {
                    owner.messageMenu.setSelected(owner.messageIndex, true);
                } else {
                    owner.messageIndex = 0;
                }
            } else {
                owner.messageIndex = 0;
            }
        } catch (Exception e) {
            throw new RuntimeException("Error occured on reformatting message strings for display");
        }
    }
}
