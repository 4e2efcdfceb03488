package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.norleno.catalistdigital.mobile.model.MobileProfile;

/**
 * MobileProfile's CREATOR: rebuilds a profile in the order writeToParcel wrote it.
 */
public final class MobileProfileCreator implements Parcelable.Creator<MobileProfile> {

	@Override
	public final MobileProfile createFromParcel(Parcel in) {
		return new MobileProfile(in);
	}

	@Override
	public final MobileProfile[] newArray(int size) {
		// The slots start null and are filled while a typed array is unparcelled.
		return new MobileProfile[size];
	}

}
