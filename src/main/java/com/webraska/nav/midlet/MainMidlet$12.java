package com.webraska.nav.midlet;

/**
 * Receives the text the user entered in an ActionForm (ActionForm.notifyListener).
 */
public interface MainMidlet$12 {
    void onInput(String text);
}
