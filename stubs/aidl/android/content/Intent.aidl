// Stand-in: declares android.content.Intent as parcelable for Debian's aidl.
package android.content;
parcelable Intent;
