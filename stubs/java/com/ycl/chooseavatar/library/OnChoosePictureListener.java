// Stand-in for the choose-avatar library's listener: told the chosen picture's file path, or that nothing was chosen.
package com.ycl.chooseavatar.library;

public interface OnChoosePictureListener {
    void OnChoose(String filePath);

    void OnCancel();
}
