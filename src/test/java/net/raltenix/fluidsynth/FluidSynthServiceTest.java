package net.raltenix.fluidsynth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.raltenix.androidliboggvorbis.OggVorbisUtils;
import net.raltenix.androidlibwavinfo.WavInfo;
import net.raltenix.androidlibwavinfo.WavInfoUtils;
import net.raltenix.soundfont_drum_machine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FluidSynthServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> loads = new ArrayList<>();
    // held here: the service keeps its listener weakly
    private final FluidSynthService.OnLoadSoundFontListener listener = new FluidSynthService.OnLoadSoundFontListener() {
        @Override public void onLoaded() { loads.add("loaded"); }
        @Override public void onError() { loads.add("error"); }
    };
    private ServiceController<FluidSynthService> controller;
    private FluidSynthService service;

    @Before
    public void bind() {
        controller = Robolectric.buildService(FluidSynthService.class).create();
        service = ((FluidSynthService.LocalBinder) controller.get().onBind(new Intent(context, FluidSynthService.class))).getService();
        service.setOnLoadSoundFontListener(listener);
    }

    @After
    public void unbind() {
        if (controller != null)
            controller.destroy();
    }

    /** Waits for the player thread's answer to a SoundFont load, posted to the main thread. */
    private String awaitLoad() throws InterruptedException {
        for (int i = 0; i < 1000 && loads.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loads.isEmpty() ? null : loads.remove(0);
    }

    /** Copies R.raw.default_soundfont to a file, as the app does at start, and adds it. */
    private String addDefaultSoundFont() throws Exception {
        File file = new File(context.getFilesDir(), "default_soundfont.sf2");
        try (InputStream in = context.getResources().openRawResource(R.raw.default_soundfont)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        service.addSoundFont(file.getPath());
        assertEquals("loaded", awaitLoad());
        return file.getPath();
    }

    private static boolean hasSound(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i += 2)
            if (Math.abs((short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8))) > 100)
                return true;
        return false;
    }

    @Test
    public void playsDrumKitOfDefaultSoundFont() throws Exception {
        String path = addDefaultSoundFont();
        assertEquals(1, service.getSoundFontCount());
        SoundFont soundFont = service.getSoundFont(0);
        assertEquals(path, soundFont.name);
        assertEquals(path, service.getSoundFontById(soundFont.id).name);

        Preset drumKit = null;
        for (Preset preset : service.getPresets())
            if (preset.banknum == 128 && preset.soundfontId == soundFont.id)
                drumKit = preset;
        assertNotNull(drumKit);
        service.programSelect(3, soundFont.id, 128, drumKit.num);
        Preset selected = service.getChannelPreset(3);
        assertEquals(128, selected.banknum);
        assertEquals(drumKit.num, selected.num);

        // reverb through the settings keys the app uses, read back from the live synth
        service.settingsSetNum("synth.reverb.room-size", 0.7);
        assertEquals(0.7, service.getReverbRoomSize(), 1e-6);
        service.settingsSetInt("synth.reverb.active", 0);
        assertEquals(0, service.settingsGetInt("synth.reverb.active"));

        service.send(new byte[]{(byte) 0x93, 36, 120}, 0, 3);
        Thread.sleep(300);
        service.send(new byte[]{(byte) 0x83, 36, 0}, 0, 3);
        controller.destroy();
        controller = null;
        // the live synth's output (the stand-in for the sound device) holds the note
        byte[] played = Files.readAllBytes(new File(context.getFilesDir(), "synth_output.wav").toPath());
        assertTrue(hasSound(played, 44));
    }

    @Test
    public void recordsWhatIsPlayedToWav() throws Exception {
        addDefaultSoundFont();
        File wav = new File(context.getFilesDir(), "recording.wav");
        service.startRecording(wav);
        assertTrue(service.isRecording());
        service.send(new byte[]{(byte) 0x99, 36, 120}, 0, 3);
        Thread.sleep(400);
        service.send(new byte[]{(byte) 0x89, 36, 0}, 0, 3);
        service.stopRecording();
        assertFalse(service.isRecording());

        WavInfo info = WavInfoUtils.getWavInfo(wav.getPath());
        assertEquals(2, info.Channels);
        assertEquals(16, info.BitPerSample);
        assertEquals(service.settingsGetNum("synth.sample-rate"), info.SampleRate, 0);
        assertEquals(wav.length() - 44, info.DataSize);
        assertTrue(info.DataSize > info.SampleRate); // a quarter second at least
        assertTrue(hasSound(Files.readAllBytes(wav.toPath()), 44));
    }

    @Test
    public void effectsControllersAndSettingsReadBackFromTheSynth() throws Exception {
        addDefaultSoundFont();
        service.setChorus(5, 2.5, 0.5, 10, 1);
        assertEquals(5, service.getChorusNr());
        assertEquals(2.5, service.getChorusLevel(), 1e-6);
        assertEquals(0.5, service.getChorusSpeed(), 1e-6);
        assertEquals(10, service.getChorusDepth(), 1e-6);
        assertEquals(1, service.getChorusType());
        service.setReverb(0.1, 0.2, 0.3, 0.4);
        service.setReverbDamping(0.6);
        assertEquals(0.1, service.getReverbRoomSize(), 1e-6);
        assertEquals(0.6, service.getReverbDamping(), 1e-6);
        assertEquals(0.3, service.getReverbWidth(), 1e-6);
        assertEquals(0.4, service.getReverbLevel(), 1e-6);
        service.setPortamentoMode(2, 1);
        assertEquals(1, service.getPortamentoMode(2));
        service.cc(4, 7, 99);
        assertEquals(99, service.getCc(4, 7));
        service.settingsSetNum("synth.gain", 0.5);
        assertEquals(0.5, service.settingsGetNum("synth.gain"), 1e-6);
        assertEquals(0.5f, service.getGain(), 1e-6f);
        assertEquals("gs", service.settingsGetStr("synth.midi-bank-select"));
    }

    @Test
    public void rendersMidiFileToWavAndOgg() throws Exception {
        addDefaultSoundFont();
        File dir = context.getFilesDir();
        File midi = new File(dir, "song.mid");
        try (FileOutputStream out = new FileOutputStream(midi)) {
            // format 0, 96 ticks per quarter; a kick drum on channel 10 for one quarter note
            out.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 12,
                    0, (byte) 0x99, 36, 100, 96, (byte) 0x89, 36, 64, 0, (byte) 0xFF, 0x2F, 0});
        }
        File wav = new File(dir, "song.wav");
        service.render(midi.getPath(), new File(dir, "song.pcm").getPath(), wav.getPath(), 44100.0);

        WavInfo info = WavInfoUtils.getWavInfo(wav.getPath());
        assertEquals("WAVE", info.Format);
        assertEquals(16, info.FmtSize);
        assertEquals(2, info.Channels);
        assertEquals(44100, info.SampleRate);
        assertEquals(16, info.BitPerSample);
        assertEquals(44, info.DataOffset);
        assertEquals(wav.length() - 44, info.DataSize);
        assertTrue(info.DataSize > 44100); // a quarter second at least
        assertTrue(hasSound(Files.readAllBytes(wav.toPath()), 44));

        File ogg = new File(dir, "song.ogg");
        assertTrue(OggVorbisUtils.convert(wav.getPath(), ogg.getPath(), 0.9f));
        byte[] bytes = Files.readAllBytes(ogg.toPath());
        assertEquals("OggS", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("\u0001vorbis", new String(bytes, 28, 7, "US-ASCII"));
        // the last page's granule position counts every encoded sample frame
        int last = new String(bytes, "ISO-8859-1").lastIndexOf("OggS");
        long frames = ByteBuffer.wrap(bytes, last + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        assertEquals(info.DataSize / 4, frames);
    }

    @Test
    public void missingFilesFailWithoutCrashing() throws Exception {
        service.addSoundFont(new File(context.getFilesDir(), "missing.sf2").getPath());
        assertEquals("error", awaitLoad());
        assertEquals(0, service.getSoundFontCount());
        assertEquals(0, service.getPresets().length);

        File wav = new File(context.getFilesDir(), "missing.wav");
        service.render(new File(context.getFilesDir(), "missing.mid").getPath(),
                new File(context.getFilesDir(), "missing.pcm").getPath(), wav.getPath(), 44100.0);
        assertFalse(wav.exists());
    }
}
