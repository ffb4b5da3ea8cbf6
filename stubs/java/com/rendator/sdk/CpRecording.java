// Stands in for the SDK's call recorder; the loopback engine carries no sound, so the file holds silence of the recorded length.

package com.rendator.sdk;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashSet;
import java.util.Set;

public class CpRecording {

    private static final int RATE = 8000;

    private final CpRecordingApi api;
    private final int handle;
    private final String filePath;
    private final Set<Integer> conversations = new LinkedHashSet<Integer>();
    private long startedAt;
    private long recordedMs;

    CpRecording( CpRecordingApi api, int handle, String filePath ) {
        this.api = api;
        this.handle = handle;
        this.filePath = filePath;
    }

    public int handle() {
        return handle;
    }

    public synchronized void recorderAddConversation( int conversationHandle ) {
        conversations.add( conversationHandle );
    }

    public synchronized void recorderRemoveConversation( int conversationHandle ) {
        conversations.remove( conversationHandle );
    }

    public synchronized void recorderStart() {
        if ( startedAt == 0 ) {
            startedAt = System.currentTimeMillis();
        }
        write();
    }

    public synchronized void recorderPause() {
        if ( startedAt != 0 ) {
            recordedMs += System.currentTimeMillis() - startedAt;
            startedAt = 0;
        }
        write();
    }

    public synchronized void recorderDestroy() {
        recorderPause();
        api.remove( this );
    }

    /** Rewrites the WAV file with the length recorded so far. */
    private void write() {
        int samples = (int) ( recordedMs * RATE / 1000 );
        try {
            RandomAccessFile file = new RandomAccessFile( filePath, "rw" );
            try {
                file.setLength( 0 );
                file.write( new byte[] { 'R', 'I', 'F', 'F' } );
                file.writeInt( Integer.reverseBytes( 36 + 2 * samples ) );
                file.write( new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' } );
                file.writeInt( Integer.reverseBytes( 16 ) );
                file.writeShort( Short.reverseBytes( (short) 1 ) );
                file.writeShort( Short.reverseBytes( (short) 1 ) );
                file.writeInt( Integer.reverseBytes( RATE ) );
                file.writeInt( Integer.reverseBytes( 2 * RATE ) );
                file.writeShort( Short.reverseBytes( (short) 2 ) );
                file.writeShort( Short.reverseBytes( (short) 16 ) );
                file.write( new byte[] { 'd', 'a', 't', 'a' } );
                file.writeInt( Integer.reverseBytes( 2 * samples ) );
                file.write( new byte[2 * samples] );
            }
            finally {
                file.close();
            }
        }
        catch ( IOException e ) {
            Log.w( LoopbackEngine.TAG, "recording " + handle + " cannot write " + filePath + ": " + e );
        }
    }
}
