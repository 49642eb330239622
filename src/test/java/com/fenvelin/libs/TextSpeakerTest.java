/*
 * Drives TextSpeaker.Play through Robolectric's text-to-speech shadow. Play creates the engine,
 * the test reports it ready by calling its init listener by hand, and the main looper is run so
 * queued work finishes before the spoken text is read.
 */
package com.fenvelin.libs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextSpeakerTest {

	@Test
	public void speaksTheTextOnceTheEngineIsReady() {
		// Clears any engine an earlier test left in the static mTts, so Play creates a new one.
		TextSpeaker.Destroy();
		// Marks the default locale's language as available in the shadow engine.
		ShadowTextToSpeech.addLanguageAvailability(new Locale(Locale.getDefault().getLanguage()));
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

		TextSpeaker.Play("Turn LEFT at the old mill", "END", screen);
		// the speech engine reports that it is ready
		shadowOf(TextSpeaker.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();

		// The expected text is the input in lower case.
		assertEquals("turn left at the old mill", shadowOf(TextSpeaker.mTts).getLastSpokenText());
	}
}
