import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class is used to parse Midi Files.  It reads the music data
 * and stores it in a collection of notes which can be accessed via
 * their index.
 *
 */
public final class MidiParser 
{
    // Inner private class used to store notes
    private static final class Note
    {
        /**
         * Time is in milliseconds from the start of the track, not in ticks.
         */
        public int time;
        public int pitch;
        public int velocity;
        public int channel;
    }
    
    // Vector used to hold note data
    public Vector notes;
    
    // Stores the file
    public byte[] data;
    /**
     * Only 0 or 1 after a successful parse.
     */
    private int midiType = -1;  // Type of Midi File
    private int trackCount = -1;        // The Track Count.
    /**
     * Default until parse reads the header's division field.
     */
    private int ticksPerQuarter = 480;  // Points Per Quarter Note
    /**
     * Beats per minute, replaced by any set-tempo meta event.
     */
    private int tempo = 120;
    /**
     * Byte offset into data, shared by parse and parseTrack; each track continues from where the
     * last one stopped.
     */
    public int position;
    
    /**
     * Initializes the Class.
     */
    public MidiParser()
    {
    }
    
    /**
     * Loads the Midi file into a byte array.
     *
     * @param in The InputStream for the Midi File.
     */
    public final void load(InputStream in)
    {
        data = null;
        
        notes = new Vector();
        
        try
        {
            // Reads in chunks of at most 1024 bytes until the end of the stream, whatever it
            // reports as available.
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int read; (read = in.read(chunk, 0, 1024)) != -1; )
            {
                file.write(chunk, 0, read);
            }
            data = file.toByteArray();
            
            in.close();
        }
        catch (NullPointerException e)
        {
            // in is null
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the Number of Notes Parsed
     * @return The Number of Notes Parsed.
     */
    public final int getNoteCount()
    {
        // load must run first, since notes is created there.
        return notes.size();
    }
    
    // The following methods access the individual notes stored in the
    // notes vector.
    
    public final int getNoteTime(int index)
    {
        return ((Note)notes.elementAt(index)).time;
    }
    
    public final int getNotePitch(int index)
    {
        return ((Note)notes.elementAt(index)).pitch;
    }
    
    public final int getNoteVelocity(int index)
    {
        return ((Note)notes.elementAt(index)).velocity;
    }
    
    
    private void setTempo(int tempo)
    {
        Logger.logDebug("Setting Tempo: " + tempo);
        this.tempo = tempo;
    }
    
    public final int getNoteChannel(int index)
    {
        return ((Note)notes.elementAt(index)).channel;
    }
    
    /**
     * This method will parse the midi file stored in data.
     *
     * @return Success
     */
    public final boolean parse()
    {
        if (data == null)
        {
            Logger.logInfo("File was not opened or failed on opening. Unable to parse");
            return false;
        }
        
        Logger.logInfo("Parsing Midi File:");
        
        /**
         * Before we begin, verify the data.
         */
        if (data.length < 14) return false;
        if (data[0] != 'M') return false;
        // The file must begin with the "MThd" chunk ID.
        if (data[1] != 'T') return false;
        if (data[2] != 'h') return false;
        if (data[3] != 'd') return false;
        
        Logger.logInfo("Midi Format Check: Passed");
        
        // The header length is a big-endian 32-bit value and must be exactly 6.
        if (data[4] != 0) return false;
        if (data[5] != 0) return false;
        if (data[6] != 0) return false;
        if (data[7] != 6) return false;
        
        Logger.logInfo("Standard Midi Header Check:  Passed");
        
        if (data[8] != 0) return false;
        // Only formats 0 and 1 are accepted.
        if (data[9] != 1 && data[9] != 0) return false;
        
        midiType = data[9];
        
        Logger.logInfo("Midi File Type: " + midiType);
        
        if (data[10] != 0) return false;
        // Only the low byte is kept. The loop below reads chunks until the data runs out and does
        // not use this count.
        trackCount = data[11];
        
        Logger.logInfo("Number of Tracks: " + trackCount);
        
        // Big-endian 16-bit ticks per quarter note, e.g. bytes 0x01 0xE0 give 256 + 224 = 480.
        int timeScale = toUnsigned (data[12]) * 256 + toUnsigned (data[13]);
        
        Logger.logInfo("Music Speed: " + data[12] + "::" + data[13]);
        
        Logger.logInfo("Music Points Per QuarerNote: " + timeScale);
        
        ticksPerQuarter = timeScale;
        
        // Begin Parsing the Tracks.
        position = 14;
        boolean moreTracks = true;
        // Each chunk needs at least 4 bytes for its ID. Parsing stops at the first chunk that is
        // not MTrk or that runs past the end.
        while (moreTracks && data.length >= position + 4)
        {
            moreTracks = parseTrack();
        }
        
        Logger.logInfo("Total notes: " + notes.size());
        
        return true;
    }
    
    
    /**
     * This method will clear the byte array holding the midi file.
     */
    public final void clear()
    {
        data = null;
    }
    
    
    /**
     * This method will parse the midi track.
     *
     * @return success - If false, we have reached the end of the file.
     */
    private boolean parseTrack()
    {
        try
        {
            // This method will parse the track
            byte myEvent = 0;
            int timePassed = 0;
            int timePassedBefore = 0;
            boolean reading = true;
            
            
            if (data[position] != 'M') return false;
            if (data[position+1] != 'T') return false;
            if (data[position+2] != 'r') return false;
            if (data[position+3] != 'k') return false;
            
            Logger.logDebug("MTrk Found. Begin Parsing Midi Track.");
            
            Logger.logInfo("Total track bytes: " + (data[position+4] + "::" + data[position+5] + "::" + data[position+6] + "::" + data[position+7]));
            Logger.logInfo("Total track bytes: " + ((toUnsigned(data[position+4]) << 24) + (toUnsigned(data[position+5]) << 16) + (toUnsigned(data[position+6]) << 8) + toUnsigned(data[position+7])));
            
            // Skips the 4-byte ID and the 4-byte length. The length is only logged and never
            // bounds the loop.
            position += 8;
            
            while (reading && position < data.length)
            {
                // The delta time in ticks, e.g. 0x81 0x40 gives 1*128 + 64 = 192.
                int deltaTime = readVariableLength();
                // timePassed starts at 0 for each track and counts the ticks since the last tempo
                // change; timePassedBefore holds the milliseconds up to that change.
                timePassed += deltaTime;
                
                // Example: 480 ticks at 480 per quarter and 120 bpm give 480 * 125 / 120 = 500 ms.
                int timePassedMillis = timePassedBefore + timePassed * (60000 / ticksPerQuarter) / tempo;
                
                position++;
                
                // A byte below 0x80 is a data byte, so the status of the previous event is reused.
                if (data[position] >= 0)
                {
                    // This signifies running status, we can assume this is a note command
                    // based upon the last status
                    if (myEvent >= -0x70 && myEvent <= -0x61 && data[position+1] > 0)
                    {
                        addNote(timePassedMillis, myEvent, data[position], data[position+1]);
                    }
                    
                    // 0xC0-0xDF events take one data byte; all others here are taken to have two.
                    if (myEvent >= -0x40 && myEvent <= -0x21)
                    {
                        position++;
                    }
                    else
                    {
                        position += 2;
                    }
                }
                else if (data[position] == (byte)0xff)  // This could signal the end of track
                {
                    // A data byte after a meta event then skips two bytes as running status.
                    myEvent = data[position];
                    
                    if (data[position+1] == 0x2f && data[position+2] == 0x00)
                    {
                        // End of track
                        position += 3;
                        reading = false;
                    }
                    else if (data[position+1] == 0x51)
                    {
                        // Set tempo carries three bytes of microseconds per quarter note, e.g.
                        // 500000 gives 60000000 / 500000 = 120 bpm.
                        int mpqn = (toUnsigned(data[position+3]) << 16) + (toUnsigned(data[position+4]) << 8) + toUnsigned(data[position+5]);
                        setTempo(60000000/mpqn);
                        timePassedBefore = timePassedMillis;
                        timePassed = 0;
                        
                        // Skips FF 51 03 and the three tempo bytes.
                        position += 6;
                    }
                    else
                    {
                        // Skips FF and the type byte, then the length and the data, e.g. FF 01 05
                        // plus 5 bytes moves 8 bytes.
                        position += 2;
                        int length = readVariableLength();
                        position += length;
                        position++;
                    }
                }
                else if (data[position] >= -0x80 && data[position] <= -0x71)    // 8n
                {
                    // Note Off Command
                    myEvent = data[position];
                    // Status byte plus two data bytes, with nothing stored.
                    position += 3;
                }
                else if (data[position] >= -0x70 && data[position] <= -0x61) // 9n
                {
                    // Note On Command
                    myEvent = data[position];
                    
                    // Velocity 0 acts as note off, so it is not stored.
                    if (data[position+2] > 0)
                    {
                        addNote(timePassedMillis, myEvent, data[position+1], data[position+2]);
                    }
                    
                    position += 3;
                }
                else
                {
                    // Something else
                    myEvent = data[position];
                    
                    // Program change and channel pressure have one data byte, system exclusive a
                    // length and its data; any other status is taken to have two.
                    if (myEvent >= -0x40 && myEvent <= -0x21) // Cn - Program Change, Dn - Channel Pressure
                    {
                        position += 2;
                    }
                    else if (myEvent == (byte)0xf0 || myEvent == (byte)0xf7)
                    {
                        position++;
                        position += readVariableLength() + 1;
                    }
                    else
                    {
                        position += 3;
                    }
                }
            }
            
            return true;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return false;
        }
    }
    
    /**
     * Adds The Note to our vector of notes.
     *
     * @param time The position in the song the note occurs at.
     * @param noteEvent The type of event (ON, OFF)
     * @param pitch The pitch of the note
     * @param velocity The velocity of the note
     */
    private void addNote(int time, byte noteEvent, byte pitch, byte velocity)
    {
        // A negative time is only logged, and the note is still stored.
        if (time < 0)
        {
            Logger.logDebug("Things are broken in addNote");
        }
        Note note = new Note();
        note.channel = 0;
        if (noteEvent >= -0x70 && noteEvent <= -0x61)
        {
            // The low nibble of the status is the channel, e.g. 0x93 gives channel 3.
            note.channel = toUnsigned(noteEvent) - 0x90;
        }
        
        note.pitch = pitch;
        note.velocity = velocity;
        note.time = time;
        
        notes.addElement(note);
    }
    
    /**
     * Reads the variable-length quantity at position, seven bits a byte with the top bit set on all
     * but the last, e.g. 0x81 0x80 0x00 gives 16384. Position is left on its last byte.
     */
    private int readVariableLength()
    {
        int value = 0;
        while (data[position] < 0) // 128 is a negative number (-128)
        {
            value = (value + toUnsigned(data[position]) - 128) * 128;
            position++;
        }
        return value + data[position];
    }
    
    /**
     * This converts a byte into an int which it treats as an unsigned */
    private static int toUnsigned(byte value)
    {
        // Maps -128..-1 to 128..255, e.g. 0xE0 (-32) gives 224.
        if (value >= 0) return value;
        return 256 + value;
    }
}
