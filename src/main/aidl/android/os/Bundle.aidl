// Declares the framework's Bundle for aidl (build/prepare.sh does not generate code for android/).
package android.os;

parcelable Bundle;
