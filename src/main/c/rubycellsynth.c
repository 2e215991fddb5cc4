/*
 * librubycellsynth: the JNI glue of com.fenlaro.midisynth.FluidSynthJNI over FluidSynth's public
 * API, one function per native method.
 *
 * Handles: the Java code narrows synth and player handles to int, so the glue hands out small
 * numbers (indexes into a table of synths, MIDI players and soundfonts) instead of addresses; 0
 * means none.
 *
 * Audio output: in place of the device's audio output (OpenSL on Android), each synth plays into
 * FluidSynth's file audio driver (a plain stand-in): a WAV file, in real time, named by the system
 * property fluidsynth.audioFile, where %d stands for the synth's handle
 * (default target/fluidsynth-%d.wav). fluidSuspend closes the file; fluidResume starts it over.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <fluidsynth.h>

#define MAX_HANDLES 1024
#define MAX_ADDED 8

enum { NONE, SYNTH, PLAYER, SFONT };

typedef struct {
    int kind;
    void *ptr;
    /* SYNTH: its settings and audio driver */
    fluid_settings_t *settings;
    fluid_audio_driver_t *driver;
    /* PLAYER: the synth that it plays on; SFONT: the synth that loaded it */
    jlong synth;
    /* SFONT: the synths it was added to with fluidAddSfont */
    jlong added[MAX_ADDED];
} entry_t;

static entry_t handles[MAX_HANDLES];

static jlong put(int kind, void *ptr, jlong synth)
{
    for (jlong i = 1; i < MAX_HANDLES; i++) {
        if (handles[i].kind == NONE) {
            memset(&handles[i], 0, sizeof(entry_t));
            handles[i].kind = kind;
            handles[i].ptr = ptr;
            handles[i].synth = synth;
            return i;
        }
    }
    return 0;
}

static entry_t *get(jlong handle, int kind)
{
    if (handle <= 0 || handle >= MAX_HANDLES || handles[handle].kind != kind) {
        return NULL;
    }
    return &handles[handle];
}

static fluid_synth_t *synth_of(jlong handle)
{
    entry_t *e = get(handle, SYNTH);
    return e ? e->ptr : NULL;
}

static entry_t *sfont_entry(fluid_sfont_t *sfont)
{
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (handles[i].kind == SFONT && handles[i].ptr == sfont) {
            return &handles[i];
        }
    }
    return NULL;
}

/* Takes a shared soundfont out of every synth it was added to, before its owner frees it. */
static void detach(entry_t *e)
{
    for (int i = 0; i < MAX_ADDED; i++) {
        fluid_synth_t *synth = synth_of(e->added[i]);
        if (synth) {
            fluid_synth_remove_sfont(synth, e->ptr);
        }
        e->added[i] = 0;
    }
}

/* The WAV file of the synth with this handle, from the setting fluidsynth.audioFile. */
static void audio_file_name(JNIEnv *env, jlong handle, char *name, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "fluidsynth.audioFile"),
            (*env)->NewStringUTF(env, "target/fluidsynth-%d.wav"));
    const char *pattern = (*env)->GetStringUTFChars(env, value, NULL);
    const char *mark = strstr(pattern, "%d");
    if (mark) {
        snprintf(name, size, "%.*s%ld%s", (int) (mark - pattern), pattern, (long) handle, mark + 2);
    } else {
        snprintf(name, size, "%s", pattern);
    }
    (*env)->ReleaseStringUTFChars(env, value, pattern);
}

JNIEXPORT jlong JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidNewSynth(JNIEnv *env, jclass cls,
        jobject context, jint sampleRate, jint bufferSize, jboolean reverb, jboolean chorus,
        jfloat gain, jint polyphony, jint interpolation)
{
    fluid_settings_t *settings = new_fluid_settings();
    fluid_settings_setnum(settings, "synth.sample-rate", sampleRate);
    fluid_settings_setint(settings, "audio.period-size", bufferSize);
    fluid_settings_setint(settings, "synth.reverb.active", reverb);
    fluid_settings_setint(settings, "synth.chorus.active", chorus);
    fluid_settings_setnum(settings, "synth.gain", gain);
    fluid_settings_setint(settings, "synth.polyphony", polyphony);
    fluid_synth_t *synth = new_fluid_synth(settings);
    jlong handle = synth ? put(SYNTH, synth, 0) : 0;
    if (handle) {
        char name[4096];
        fluid_synth_set_interp_method(synth, -1, interpolation);
        audio_file_name(env, handle, name, sizeof(name));
        fluid_settings_setstr(settings, "audio.driver", "file");
        fluid_settings_setstr(settings, "audio.file.name", name);
        handles[handle].settings = settings;
        handles[handle].driver = new_fluid_audio_driver(settings, synth);
        if (handles[handle].driver) {
            return handle;
        }
        handles[handle].kind = NONE;
    }
    if (synth) {
        delete_fluid_synth(synth);
    }
    delete_fluid_settings(settings);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidSfLoad(JNIEnv *env, jclass cls,
        jlong handle, jstring path, jboolean resetPresets)
{
    fluid_synth_t *synth = synth_of(handle);
    if (!synth || !path) {
        return FLUID_FAILED;
    }
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int id = fluid_synth_sfload(synth, file, resetPresets);
    (*env)->ReleaseStringUTFChars(env, path, file);
    return id;
}

JNIEXPORT jint JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidSfUnload(JNIEnv *env, jclass cls,
        jlong handle, jint id, jboolean resetPresets)
{
    fluid_synth_t *synth = synth_of(handle);
    if (!synth) {
        return FLUID_FAILED;
    }
    entry_t *e = sfont_entry(fluid_synth_get_sfont_by_id(synth, id));
    if (e) {
        detach(e);
        e->kind = NONE;
    }
    return fluid_synth_sfunload(synth, id, resetPresets);
}

JNIEXPORT jlong JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidGetSfByID(JNIEnv *env, jclass cls,
        jlong handle, jint id)
{
    fluid_synth_t *synth = synth_of(handle);
    fluid_sfont_t *sfont = synth ? fluid_synth_get_sfont_by_id(synth, id) : NULL;
    if (!sfont) {
        return 0;
    }
    entry_t *e = sfont_entry(sfont);
    return e ? e - handles : put(SFONT, sfont, handle);
}

JNIEXPORT jint JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidAddSfont(JNIEnv *env, jclass cls,
        jlong handle, jlong sfont)
{
    fluid_synth_t *synth = synth_of(handle);
    entry_t *e = get(sfont, SFONT);
    if (!synth || !e) {
        return FLUID_FAILED;
    }
    int id = fluid_synth_add_sfont(synth, e->ptr);
    for (int i = 0; id != FLUID_FAILED && i < MAX_ADDED; i++) {
        if (e->added[i] == 0) {
            e->added[i] = handle;
            break;
        }
    }
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidRemoveSfont(JNIEnv *env, jclass cls,
        jlong handle, jlong sfont)
{
    fluid_synth_t *synth = synth_of(handle);
    entry_t *e = get(sfont, SFONT);
    if (!synth || !e) {
        return JNI_FALSE;
    }
    for (int i = 0; i < MAX_ADDED; i++) {
        if (e->added[i] == handle) {
            e->added[i] = 0;
        }
    }
    return fluid_synth_remove_sfont(synth, e->ptr) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidNoteOn(JNIEnv *env, jclass cls,
        jlong handle, jint chan, jint key, jint veloc)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_noteon(synth, chan, key, veloc) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidNoteOff(JNIEnv *env, jclass cls,
        jlong handle, jint chan, jint key)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_noteoff(synth, chan, key) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidProgramChange(JNIEnv *env, jclass cls,
        jlong handle, jint chan, jint prog)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_program_change(synth, chan, prog) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidControlChange(JNIEnv *env, jclass cls,
        jlong handle, jint chan, jint ctrl, jint val)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_cc(synth, chan, ctrl, val) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidChannelPressure(JNIEnv *env, jclass cls,
        jlong handle, jint chan, jint val)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_channel_pressure(synth, chan, val) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidPitchBend(JNIEnv *env, jclass cls,
        jlong handle, jint chan, jint val)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_pitch_bend(synth, chan, val) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidPitchWheelSensitivity(JNIEnv *env, jclass cls,
        jlong handle, jint chan, jint val)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_pitch_wheel_sens(synth, chan, val) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidSynthSetReverbOn(JNIEnv *env, jclass cls,
        jlong handle, jboolean on)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_reverb_on(synth, -1, on) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidSynthSetReverb(JNIEnv *env, jclass cls,
        jlong handle, jdouble roomsize, jdouble damping, jdouble width, jdouble level)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_set_reverb_group_roomsize(synth, -1, roomsize) == FLUID_OK
            && fluid_synth_set_reverb_group_damp(synth, -1, damping) == FLUID_OK
            && fluid_synth_set_reverb_group_width(synth, -1, width) == FLUID_OK
            && fluid_synth_set_reverb_group_level(synth, -1, level) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidSystemReset(JNIEnv *env, jclass cls,
        jlong handle)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_system_reset(synth) == FLUID_OK;
}

/* Suspend closes the synth's audio output; the synth keeps its state. */
JNIEXPORT void JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidSuspend(JNIEnv *env, jclass cls,
        jlong handle)
{
    entry_t *e = get(handle, SYNTH);
    if (e && e->driver) {
        delete_fluid_audio_driver(e->driver);
        e->driver = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidResume(JNIEnv *env, jclass cls,
        jlong handle)
{
    entry_t *e = get(handle, SYNTH);
    if (e && !e->driver) {
        e->driver = new_fluid_audio_driver(e->settings, e->ptr);
    }
}

JNIEXPORT void JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidQuit(JNIEnv *env, jclass cls,
        jlong handle)
{
    entry_t *e = get(handle, SYNTH);
    if (!e) {
        return;
    }
    if (e->driver) {
        delete_fluid_audio_driver(e->driver);
    }
    for (int i = 1; i < MAX_HANDLES; i++) {
        entry_t *other = &handles[i];
        if (other->kind == PLAYER && other->synth == handle) {
            delete_fluid_player(other->ptr);
            other->kind = NONE;
        } else if (other->kind == SFONT && other->synth == handle) {
            detach(other);
            other->kind = NONE;
        } else if (other->kind == SFONT) {
            for (int j = 0; j < MAX_ADDED; j++) {
                if (other->added[j] == handle) {
                    fluid_synth_remove_sfont(e->ptr, other->ptr);
                    other->added[j] = 0;
                }
            }
        }
    }
    delete_fluid_synth(e->ptr);
    delete_fluid_settings(e->settings);
    e->kind = NONE;
}

JNIEXPORT jintArray JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidGetListPrograms(JNIEnv *env, jclass cls,
        jlong handle, jint sfont_id)
{
    fluid_synth_t *synth = synth_of(handle);
    fluid_sfont_t *sfont = synth ? fluid_synth_get_sfont_by_id(synth, sfont_id) : NULL;
    if (!sfont) {
        return NULL;
    }
    jint programs[1024];
    jsize count = 0;
    fluid_preset_t *preset;
    fluid_sfont_iteration_start(sfont);
    while ((preset = fluid_sfont_iteration_next(sfont)) && count < 1024) {
        programs[count++] = fluid_preset_get_num(preset);
    }
    jintArray list = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, list, 0, count, programs);
    return list;
}

JNIEXPORT jobjectArray JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidGetAllPreset(JNIEnv *env, jclass cls,
        jlong handle, jint sfont_id)
{
    fluid_synth_t *synth = synth_of(handle);
    fluid_sfont_t *sfont = synth ? fluid_synth_get_sfont_by_id(synth, sfont_id) : NULL;
    if (!sfont) {
        return NULL;
    }
    jsize count = 0;
    fluid_sfont_iteration_start(sfont);
    while (fluid_sfont_iteration_next(sfont)) {
        count++;
    }
    jobjectArray list = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    fluid_sfont_iteration_start(sfont);
    for (jsize i = 0; i < count; i++) {
        jstring name = (*env)->NewStringUTF(env, fluid_preset_get_name(fluid_sfont_iteration_next(sfont)));
        (*env)->SetObjectArrayElement(env, list, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    return list;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidProgramSelect(JNIEnv *env, jclass cls,
        jlong handle, jint sfont_id, jint chan, jint bank_num, jint preset_num)
{
    fluid_synth_t *synth = synth_of(handle);
    return synth && fluid_synth_program_select(synth, chan, sfont_id, bank_num, preset_num) == FLUID_OK;
}

/* Starts a MIDI player on the synth and returns its handle, or 0 when the file is no MIDI file. */
JNIEXPORT jlong JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidPlayMidi(JNIEnv *env, jclass cls,
        jlong handle, jstring midifile)
{
    fluid_synth_t *synth = synth_of(handle);
    if (!synth || !midifile) {
        return 0;
    }
    const char *file = (*env)->GetStringUTFChars(env, midifile, NULL);
    fluid_player_t *player = NULL;
    if (fluid_is_midifile(file)) {
        player = new_fluid_player(synth);
        fluid_player_add(player, file);
    }
    (*env)->ReleaseStringUTFChars(env, midifile, file);
    jlong id = player ? put(PLAYER, player, handle) : 0;
    if (id && fluid_player_play(player) == FLUID_OK) {
        return id;
    }
    if (id) {
        handles[id].kind = NONE;
    }
    if (player) {
        delete_fluid_player(player);
    }
    return 0;
}

/* Renders a MIDI file with a soundfont into an audio file, as fast as it can. */
JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_convertFile(JNIEnv *env, jclass cls,
        jstring dls_path, jstring path_to_save, jstring path_to_midi)
{
    const char *sfont = (*env)->GetStringUTFChars(env, dls_path, NULL);
    const char *save = (*env)->GetStringUTFChars(env, path_to_save, NULL);
    const char *midi = (*env)->GetStringUTFChars(env, path_to_midi, NULL);
    fluid_settings_t *settings = new_fluid_settings();
    fluid_settings_setstr(settings, "audio.file.name", save);
    fluid_settings_setstr(settings, "player.timing-source", "sample");
    fluid_synth_t *synth = new_fluid_synth(settings);
    fluid_player_t *player = new_fluid_player(synth);
    fluid_file_renderer_t *renderer = NULL;
    int ok = fluid_synth_sfload(synth, sfont, 1) != FLUID_FAILED && fluid_is_midifile(midi)
            && fluid_player_add(player, midi) == FLUID_OK && fluid_player_play(player) == FLUID_OK
            && (renderer = new_fluid_file_renderer(synth)) != NULL;
    while (ok && fluid_player_get_status(player) == FLUID_PLAYER_PLAYING) {
        ok = fluid_file_renderer_process_block(renderer) == FLUID_OK;
    }
    if (renderer) {
        delete_fluid_file_renderer(renderer);
    }
    delete_fluid_player(player);
    delete_fluid_synth(synth);
    delete_fluid_settings(settings);
    (*env)->ReleaseStringUTFChars(env, dls_path, sfont);
    (*env)->ReleaseStringUTFChars(env, path_to_save, save);
    (*env)->ReleaseStringUTFChars(env, path_to_midi, midi);
    return ok;
}

/* Stops a player; given a synth's handle, stops what that synth plays. */
JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidPlayerStop(JNIEnv *env, jclass cls,
        jlong handle)
{
    entry_t *player = get(handle, PLAYER);
    fluid_synth_t *synth = synth_of(handle);
    if (player) {
        return fluid_player_stop(player->ptr) == FLUID_OK;
    }
    if (!synth) {
        return JNI_FALSE;
    }
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (handles[i].kind == PLAYER && handles[i].synth == handle) {
            fluid_player_stop(handles[i].ptr);
        }
    }
    return fluid_synth_all_notes_off(synth, -1) == FLUID_OK;
}

JNIEXPORT jboolean JNICALL Java_com_fenlaro_midisynth_FluidSynthJNI_fluidPlayerIsPlayDone(JNIEnv *env, jclass cls,
        jlong handle)
{
    entry_t *player = get(handle, PLAYER);
    return !player || fluid_player_get_status(player->ptr) == FLUID_PLAYER_DONE;
}
