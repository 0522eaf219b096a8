/*
 * Declares a logger and an empty no-arg constructor, with no other behaviour.
 */
package com.solrino.desktop.ui.windows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginDialog {
    private static final Logger logger = LoggerFactory.getLogger(LoginDialog.class);

    public LoginDialog() {

    }

}
