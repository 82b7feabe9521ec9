// Stand-in for the media session plugin's service, which no registry serves under this name: a
// plain Service.
package io.github.bradavo.capacitor.mediasessionplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MediaSessionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
