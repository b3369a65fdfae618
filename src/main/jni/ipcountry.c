/*
 * FPeersInfo.getIPCountry: the peers tab's country lookup, handed on to Debian's libGeoIP
 * (geoip-database's /usr/share/GeoIP/GeoIP.dat). Addresses the database has no country for,
 * such as private and loopback ones, give "--", as the caller needs a non-null string.
 */
#include <jni.h>
#include <GeoIP.h>

static GeoIP *gi;

JNIEXPORT jstring JNICALL
Java_com_garsalor_torrent2_FPeersInfo_getIPCountry(JNIEnv *env, jobject self, jstring address)
{
    const char *code = NULL;
    const char *ip = (*env)->GetStringUTFChars(env, address, NULL);

    if (gi == NULL)
        gi = GeoIP_open("/usr/share/GeoIP/GeoIP.dat", GEOIP_STANDARD);
    if (gi != NULL)
        code = GeoIP_country_code_by_addr(gi, ip);
    (*env)->ReleaseStringUTFChars(env, address, ip);
    return (*env)->NewStringUTF(env, code != NULL ? code : "--");
}
