/*
 * Lets a component be given a new Context after it has been created.
 */
package com.raltara.ui.view;

import android.content.Context;

public interface ContextAttachable {
    void attachContext(Context context);
}
