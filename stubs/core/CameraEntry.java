// Stand-in for CameraX's camera info entry: its id and its observed camera state.
package core;

import androidx.lifecycle.MutableLiveData;

public class CameraEntry {
    private final String cameraId;
    public final MutableLiveData<Object> cameraState = new MutableLiveData<>();

    public CameraEntry(String cameraId) {
        this.cameraId = cameraId;
    }

    public String cameraId() {
        return cameraId;
    }
}
