/*
 * Holds one process-wide card reader handle through an eagerly created singleton. initialize opens
 * the reader lazily and deinitialize releases it, and both log how long they took, in seconds.
 */
package com.pelritec.android.cardmanager;

import android.content.Context;

import com.pelritec.android.cardmanageracr32.ACReader;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.mobilesign.acr32.R;

/**
 * Klasa odpowiedzialna za inicjalizację i deinicjalizację czytnika kart.
 */
public class CardManager {
	private static final Logger log = LoggerFactory.getLogger(CardManager.class.getSimpleName());
	private static CardManager INSTANCE = new CardManager();
	
	private ACReader acr32;
	
	private CardManager() { }
	
	public static CardManager getInstance() {
		return INSTANCE;
	}
	
	public void initialize(Context ctx) {
		log.debug("Inicjalizacja czytnika");
		StopWatch watch = new StopWatch();
		watch.start();
		// Repeated calls reuse the already open reader rather than opening another.
		if (acr32 == null) {
			acr32 = ACReader.GetACReader(ctx);
		}
		watch.stop();
		// Dividing milliseconds by 1000f gives seconds, so 1500 ms logs as 1.5 s.
		log.debug("Inicjalizacja czytnika trwała: " + (Float.valueOf(watch.getTime() / 1000f)) + " s.");
		
		// Fails with a localized message when no reader handle was obtained.
		if (acr32 ==  null) {
			throw new RuntimeException(ctx.getString(R.string.SignException_ErrorACR32Initialization));
		}
	}
	
	public void deinitialize(Context ctx) {
		log.debug("Deinicjalizacja czytnika");
		StopWatch watch = new StopWatch();
		watch.start();
		if (acr32 != null) {
			acr32.Close();
			// Clearing the field lets a later initialize open the reader again.
			acr32 = null;
		}
		watch.stop();
		log.debug("Deinicjalizacja czytnika trwała: " + (Float.valueOf(watch.getTime() / 1000f)) + " s.");
	}
}
