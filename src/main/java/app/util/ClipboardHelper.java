/*
 * Puts a string on the system clipboard as a plain-text clip with a fixed label. If the clipboard
 * service is unavailable, the call does nothing.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
    /**
     * 复制文本到剪切板
     *
     * @param context 上下文
     * @param text    要复制的文本
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText("Label", text);
            clipboard.setPrimaryClip(clipData);
        }
    }
}
