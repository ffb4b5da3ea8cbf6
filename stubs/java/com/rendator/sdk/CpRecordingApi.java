// Stands in for the SDK's call recording module of one phone.

package com.rendator.sdk;

import java.util.HashMap;
import java.util.Map;

public class CpRecordingApi extends ApiModule {

    private final Map<Integer, CpRecording> recordings = new HashMap<Integer, CpRecording>();

    private CpRecordingApi() {}

    public static CpRecordingApi get( SipPhone phone ) {
        return (CpRecordingApi) phone.getModule( CpRecordingApi.class, new ModuleBuilder<CpRecordingApi>() {
            @Override
            public CpRecordingApi build() {
                return new CpRecordingApi();
            }
        } );
    }

    /** A recorder that writes the mixed audio of its calls to the file, as 8 kHz 16-bit mono WAV. */
    public synchronized CpRecording newRecording( String filePath ) {
        CpRecording recording = new CpRecording( this, LoopbackEngine.newHandle(), filePath );
        recordings.put( recording.handle(), recording );
        return recording;
    }

    public synchronized CpRecording getRecording( int handle ) {
        return recordings.get( handle );
    }

    synchronized void remove( CpRecording recording ) {
        recordings.remove( recording.handle() );
    }
}
