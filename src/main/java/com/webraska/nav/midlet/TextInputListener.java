package com.webraska.nav.midlet;

/**
 * Receives the text the user entered in an ActionForm (ActionForm.notifyListener).
 */
public interface TextInputListener {
    void onInput(String text);
}
