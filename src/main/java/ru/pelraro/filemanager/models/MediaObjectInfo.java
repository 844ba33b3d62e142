/*
 * An immutable, serializable record of one MediaStore row: its id, full file path, modification
 * time and whether it is a video. Its identity rests on the id alone.
 */
package ru.pelraro.filemanager.models;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

public class MediaObjectInfo implements Serializable {

    private static final long serialVersionUID = -7405990962986055177L;
    private static final Log log = Log.getLog(MediaObjectInfo.class);
    
    public final String fullLocalFileName;
    public final long modifiedTime;
    public final long mediaId;
    public final boolean isVideo;
    
    public MediaObjectInfo(long mediaId, String fullFileName, long modifiedTime, boolean isVideo) {
        super();
        this.isVideo = isVideo;
        this.mediaId = mediaId;
        this.fullLocalFileName = fullFileName;
        this.modifiedTime = modifiedTime;
    }
    
    @Override
    public int hashCode() {
        // Narrows the id to int, so equal ids always hash equally, as equals requires.
        return (int)mediaId;
    }
    
    @Override
    public boolean equals(Object o) {
        // Equality compares only mediaId. Two infos with the same id are equal even if their
        // paths, times or isVideo differ.
        boolean res = true;
        if (this != o) {
            if (o != null 
                && o instanceof MediaObjectInfo) {
                MediaObjectInfo inf = (MediaObjectInfo)o;
                res = mediaId == inf.mediaId;
            } else {
                res = false;
            }
        }
        return res;
    }
}
