/*
 * Tests MidiParser on MIDI files built in memory, each with one track whose end-of-track event is
 * appended. Every file goes through load and then parse, which reports whether the file was
 * accepted; note times, pitches, velocities and channels are then read by index. The tests cover
 * header checks, delta times, tempo, running status, note-offs and the events that are skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;

/** Job 13: reading standard MIDI files into notes. */
public class MidiParserTest
{
    /** A file of the format and 480 ticks per quarter note, with one track of the given events. */
    private static byte[] file(int format, int... track)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header has length 6, the given format, one track and a division of 0x01e0, which is
        // 480; the track length goes into a single byte, so it holds only while the events plus
        // the 4 end bytes stay under 256.
        int[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, format, 0, 1, 0x01, 0xe0,
            'M', 'T', 'r', 'k', 0, 0, 0, track.length + 4};
        for (int b : header) out.write(b);
        for (int b : track) out.write(b);
        for (int b : new int[] {0, 0xff, 0x2f, 0}) out.write(b);
        return out.toByteArray();
    }

    private static MidiParser parsed(byte[] data, boolean accepted)
    {
        MidiParser parser = new MidiParser();
        parser.load(new ByteArrayInputStream(data));
        // Each file must be accepted or refused exactly as the caller expects.
        assertEquals(accepted, parser.parse());
        return parser;
    }

    @Test
    public void formatsZeroAndOneAreAcceptedAndOtherFilesRefused()
    {
        int[] note = {0, 0x90, 60, 100};
        parsed(file(0, note), true);
        parsed(file(1, note), true);
        parsed(file(2, note), false);
        byte[] badId = file(0, note);
        badId[3] = 'x';
        parsed(badId, false);
        byte[] badLength = file(0, note);
        badLength[7] = 7;
        parsed(badLength, false);
        // Cutting the file to 13 bytes leaves the header one byte short.
        parsed(Arrays.copyOf(file(0, note), 13), false);

        MidiParser missing = new MidiParser();
        // Loading no stream at all must make parse refuse rather than fail.
        missing.load(null);
        assertFalse(missing.parse());
    }

    @Test
    public void notesKeepTimeInMillisecondsPitchVelocityAndChannel()
    {
        MidiParser parser = parsed(file(0,
            0x00, 0xff, 0x51, 0x03, 0x0f, 0x42, 0x40,   // 1000000 us per quarter: 60 bpm
            0x00, 0xff, 0x03, 0x02, 'h', 'i',           // track name, skipped
            0x00, 0xc3, 0x05,                           // program change, one data byte
            0x83, 0x60, 0x93, 0x40, 0x50,               // after 480 ticks, channel 3
            0x60, 0x99, 0x24, 0x7f), true);             // 96 ticks later, channel 9
        // The delta 0x83 0x60 is 3 * 128 + 96 = 480 ticks, one quarter at 1,000,000 us, so 1000
        // ms; the next 96 ticks add 200 ms, giving 1200.
        assertEquals(2, parser.getNoteCount());
        assertEquals(1000, parser.getNoteTime(0));
        assertEquals(64, parser.getNotePitch(0));
        assertEquals(80, parser.getNoteVelocity(0));
        assertEquals(3, parser.getNoteChannel(0));
        assertEquals(1200, parser.getNoteTime(1));
        assertEquals(36, parser.getNotePitch(1));
        assertEquals(9, parser.getNoteChannel(1));
    }

    @Test
    public void noteOffsAreNotStoredAndRunningStatusRepeatsTheLastEvent()
    {
        MidiParser parser = parsed(file(0,
            0x00, 0x91, 0x30, 0x40,     // on
            0x10, 0x32, 0x41,           // on, running status
            0x10, 0x30, 0x00,           // velocity 0: off, running status
            0x10, 0x89, 0x24, 0x40,     // off
            0x10, 0x26, 0x40,           // off, running status
            0x10, 0x91, 0x32, 0x00,     // velocity 0: off
            0x10, 0x9f, 0x34, 0x42), true);
        // Only the two note-ons on channel 1 and the one on channel 15 are stored, and a velocity
        // of 0 counts as a note-off.
        assertEquals(3, parser.getNoteCount());
        int[] pitches = {0x30, 0x32, 0x34};
        int[] channels = {1, 1, 15};
        for (int i = 0; i < 3; i++)
        {
            assertEquals(pitches[i], parser.getNotePitch(i));
            assertEquals(channels[i], parser.getNoteChannel(i));
        }
        assertEquals(0x41, parser.getNoteVelocity(1));
    }

    @Test
    public void aStreamThatReportsAndReadsLittleAtATimeIsLoadedWhole()
    {
        MidiParser parser = new MidiParser();
        // The stream reports one byte available and hands over at most 3 per read, so load must
        // keep reading until the stream ends.
        parser.load(new ByteArrayInputStream(file(0, 0x00, 0x90, 60, 100))
        {
            public int available()
            {
                return 1;
            }

            public int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        assertTrue(parser.parse());
        assertEquals(1, parser.getNoteCount());
        assertEquals(60, parser.getNotePitch(0));
    }

    @Test
    public void aTempoChangeTimesOnlyTheNotesAfterIt()
    {
        MidiParser parser = parsed(file(0,
            0x83, 0x60, 0x90, 60, 100,                  // 480 ticks at 120 bpm: 500 ms
            0x00, 0xff, 0x51, 0x03, 0x0f, 0x42, 0x40,   // 60 bpm from here
            0x83, 0x60, 0x90, 62, 100), true);          // 480 ticks more at 60 bpm
        // Without a tempo event the default is 500,000 us per quarter, so 480 ticks take 500 ms.
        assertEquals(500, parser.getNoteTime(0));
        assertEquals(1500, parser.getNoteTime(1));
    }

    @Test
    public void longDeltaTimesAndMetaTextChannelPressureAndSystemExclusiveAreSkippedWhole()
    {
        IntStream events = IntStream.of(
            0x00, 0xf0, 0x03, 0x7e, 0x7f, 0xf7,         // system exclusive of 3 bytes
            0x00, 0xd2, 0x40,                           // channel pressure, one data byte
            0x00, 0x41,                                 // and again, running status
            0x00, 0xff, 0x01, 0x81, 0x02);              // text of 130 bytes
        events = IntStream.concat(events, IntStream.generate(() -> 'a').limit(130));
        // The delta 0x81 0x80 0x00 is 1 * 16384 + 0 + 0 ticks, and the text length 0x81 0x02 is
        // 128 + 2 = 130 bytes.
        events = IntStream.concat(events, IntStream.of(0x81, 0x80, 0x00, 0x90, 60, 100)); // after 16384 ticks
        MidiParser parser = parsed(file(0, events.toArray()), true);
        assertEquals(1, parser.getNoteCount());
        assertEquals(60, parser.getNotePitch(0));
        // At the default tempo, 16384 ticks times 125 / 120 gives 17066 ms in integer arithmetic.
        assertEquals(16384 * 125 / 120, parser.getNoteTime(0));
    }
}
