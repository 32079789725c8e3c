// Stand-in for the Easemob chat SDK's ImageMessageBody (com.easemob.chat): an image file sent as a
// message.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
    private final File mFile;

    public ImageMessageBody(File file) {
        mFile = file;
    }

    public String getFileName() {
        return mFile.getName();
    }

    @Override
    public String toString() {
        return getFileName();
    }
}
