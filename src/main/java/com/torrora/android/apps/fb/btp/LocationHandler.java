package com.torrora.android.apps.fb.btp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

/**
 * Gathers one best fix from the GPS and network providers within TIME_OUT, then hands it, or null,
 * to a LocationReceiver through onLocationReceived.
 */
public class LocationHandler {
	private static String TAG = "LocationHandler";
	/**
	 * 60,000 ms. A best fix older than this when the timer ends is reported as null.
	 */
	private static final int ONE_MINUTE = 1000 * 60 * 1;
	/**
	 * 30,000 ms. This is both the wait for fixes and the window in which isBetterLocation weighs
	 * accuracy over recency.
	 */
	private static final int TIME_OUT = 1000 * 30 * 1;
	private Context context;
	private LocationReceiver locReceiver;
	private BTPLocListener btpLocListener;
	private boolean isGPSEnabled = false;
	private boolean isNetworkEnabled = false;
	private boolean isGPSLocRecvd = false;
	private boolean isNetworkLocRecvd = false;
	private BestLocFinderTimer locFinderTimer;
	private Location lastKnownBestLoc;

	public LocationHandler(Context context) {
		this.context = context;
	}

	public void receiveCurrentLocation(LocationReceiver locReceiverPassed) {
		Log.d(TAG, "Entering receiveCurrentLocation");
		this.locReceiver = locReceiverPassed;
		requestForLocationUpdates();
		Log.d(TAG, "Exiting receiveCurrentLocation");

	}

	public void cancelLocationUpdates() {
		Log.d(TAG, "Entering cancelLocationUpdates");
		removeRequestLocationUpdates();
		if (locFinderTimer != null) {
			locFinderTimer.cancel();
		}
		Log.d(TAG, "Exiting cancelLocationUpdates");
	}

	private BTPLocListener getBTPLocListener() {
		if (btpLocListener == null) {
			btpLocListener = new BTPLocListener();
		}
		return btpLocListener;
	}

	private void requestForLocationUpdates() {
		Log.d(TAG, "Entering requestForLocationUpdates");
		// A new timer is built for each request so that it captures the receiver passed to this
		// call. An earlier request's timer is cancelled first.
		if (locFinderTimer != null) {
			locFinderTimer.cancel();
		}
		locFinderTimer = new BestLocFinderTimer(locReceiver);
		// Cleared so that completion is judged only on fixes that arrive for this request.
		isGPSLocRecvd = false;
		isNetworkLocRecvd = false;
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status
		isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		isNetworkEnabled = lm
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// When no provider is enabled, no listener is registered but the timer below still starts.
		// The receiver then also gets onLocationReceived, with null unless an earlier fix is under
		// a minute old.
		if (!isGPSEnabled && !isNetworkEnabled) {
			// notify locationServiceDisabled
			locReceiver.locationServiceDisabled();

		} 
		// if GPS Enabled get lat/long using GPS Services
		if (isGPSEnabled) {
			// A minTime and minDistance of 0 ask for every fix as soon as it comes. The same
			// listener instance serves both providers.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					Constants.MIN_TIME_BW_UPDATES, Constants.MIN_DISTANCE_CHANGE_FOR_UPDATES, getBTPLocListener());
		}

		// if Network Enabled also get location from Network Provider
		if (isNetworkEnabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					Constants.MIN_TIME_BW_UPDATES, Constants.MIN_DISTANCE_CHANGE_FOR_UPDATES, getBTPLocListener());
		}
		// Started last. After TIME_OUT, onFinish delivers whatever has arrived by then.
		locFinderTimer.start();
		Log.d(TAG, "Exiting requestForLocationUpdates");

	}	

	public boolean isLocationServiceEnabled() {
		// getting LocationManager status
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gpsEnabled || networkEnabled;
	}

	private void removeRequestLocationUpdates() {
		Log.d(TAG, "Entering removeRequestLocationUpdates");
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// removeUpdates matches by listener, and this returns the same instance that was
		// registered.
		lm.removeUpdates(getBTPLocListener());
		Log.d(TAG, "Exiting removeRequestLocationUpdates");
	}

	/**
	 * Returns true when newLocation should replace currentBestLocation. A fix 40 s newer wins
	 * outright. A fix 20 s newer wins if its accuracy radius is not larger, or is at most 200 m
	 * larger and comes from the same provider.
	 */
	protected boolean isBetterLocation(Location newLocation,
			Location currentBestLocation) {
		Log.d(TAG, "Entering isBetterLocation");
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TIME_OUT;
		boolean isSignificantlyOlder = timeDelta < -TIME_OUT;
		boolean isNewer = timeDelta > 0;

		// If it's been more than TIME_OUT since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than TIME_OUT older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		} else {
			Log.d(TAG, "Exiting isBetterLocation");
			return false;
		}
	}

	/**
	 * Two null providers count as the same provider.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		Log.d(TAG, "Entering isSameProvider");
		if (provider1 == null) {
			return provider2 == null;
		}
		Log.d(TAG, "Exiting isSameProvider");
		return provider1.equals(provider2);
	}

	/**
	 * Checks whether the location is new enough
	 * 
	 * @param loc
	 *            Location to be checked for timely accuracy
	 * @return whether location is newer than 1 minute old
	 */
	private boolean isRelativelyNew(Location loc) {
		Log.d(TAG, "Entering isRelativelyNew");
		// Age is measured against the device clock, not against when the request started.
		long timeDelta = System.currentTimeMillis() - loc.getTime();
		Log.d(TAG, "Exiting isRelativelyNew");
		return timeDelta < ONE_MINUTE;
	}

	private class BTPLocListener implements LocationListener {

		@Override
		public void onLocationChanged(Location currLoc) {
			Log.d(TAG, "Entering onLocationChanged");
			// "All providers" means every provider that was enabled when the request started.
			boolean isLocRecvdFromAllProviders = false;
			if (isBetterLocation(currLoc, lastKnownBestLoc)) {
				lastKnownBestLoc = currLoc;
			}
			if (currLoc.getProvider().equalsIgnoreCase(
					LocationManager.NETWORK_PROVIDER)) {
				isNetworkLocRecvd = true;

			} else if (currLoc.getProvider().equalsIgnoreCase(
					LocationManager.GPS_PROVIDER)) {
				isGPSLocRecvd = true;
			}
			if (isNetworkEnabled && isGPSEnabled) {
				if (isNetworkLocRecvd && isGPSLocRecvd) {
					isLocRecvdFromAllProviders = true;
				}
			} else if (isNetworkEnabled) {
				if (isNetworkLocRecvd) {
					isLocRecvdFromAllProviders = true;
				}
			} else if (isGPSEnabled) {
				if (isGPSLocRecvd) {
					isLocRecvdFromAllProviders = true;
				}
			}

			// cancel() stops the countdown, so the timer will not call onFinish again. The direct
			// call then delivers the result early.
			if (isLocRecvdFromAllProviders) {
				locFinderTimer.cancel();
				locFinderTimer.onFinish();
			}
			Log.d(TAG, "Exiting onLocationChanged");
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	private class BestLocFinderTimer extends CountDownTimer {
		LocationReceiver timerLocReceiver;

		BestLocFinderTimer(LocationReceiver locReceiver) {
			// The interval equals the whole duration, so onTick does nothing useful and only
			// onFinish matters.
			super(TIME_OUT, TIME_OUT);
			this.timerLocReceiver = locReceiver;
		}

		@Override
		public void onTick(long ms) {
		}

		@Override
		public void onFinish() {
			// Updates are stopped before the result is handed over.
			removeRequestLocationUpdates();
			if (timerLocReceiver != null) {
				if (lastKnownBestLoc != null
						&& isRelativelyNew(lastKnownBestLoc)) {
					timerLocReceiver.onLocationReceived(lastKnownBestLoc);
				} else {
					// A stale or missing fix is still reported, as null.
					timerLocReceiver.onLocationReceived(null);
				}
			}
		}
	}

	public interface LocationReceiver {
		public void onLocationReceived(Location location);

		public void locationServiceDisabled();
	}
}
