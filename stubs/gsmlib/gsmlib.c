/*
 * Stands in for the native library "gsmlib" that media/GSMCodec loads: the JNI methods GSMCodec
 * declares, handed on to libgsm (GSM 06.10; 160 samples <-> 33 bytes per frame).
 */
#include <jni.h>
#include <gsm.h>

#define SAMPLES_PER_FRAME 160
#define BYTES_PER_FRAME   33

static gsm encoder;
static gsm decoder;

JNIEXPORT jint JNICALL Java_com_zalvidor_wave_thinclient_media_GSMCodec_InitLib(JNIEnv *env, jobject self)
{
	if (encoder == NULL) encoder = gsm_create();
	if (decoder == NULL) decoder = gsm_create();
	return (encoder != NULL && decoder != NULL) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zalvidor_wave_thinclient_media_GSMCodec_Close(JNIEnv *env, jobject self)
{
	if (encoder != NULL) gsm_destroy(encoder);
	if (decoder != NULL) gsm_destroy(decoder);
	encoder = decoder = NULL;
	return 1;
}

/* Encodes whole frames of sizeUnencoded samples from offset; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_zalvidor_wave_thinclient_media_GSMCodec_Encode(JNIEnv *env, jobject self,
		jshortArray bufferUnencoded, jint offset, jint sizeUnencoded, jbyteArray bufferEncoded, jint sizeEncoded)
{
	int frames = sizeUnencoded / SAMPLES_PER_FRAME, i;
	jshort *in;
	jbyte *out;

	if (encoder == NULL) return 0;
	if (frames > sizeEncoded / BYTES_PER_FRAME) frames = sizeEncoded / BYTES_PER_FRAME;
	in = (*env)->GetShortArrayElements(env, bufferUnencoded, NULL);
	out = (*env)->GetByteArrayElements(env, bufferEncoded, NULL);
	for (i = 0; i < frames; i++)
		gsm_encode(encoder, (gsm_signal *) in + offset + i * SAMPLES_PER_FRAME, (gsm_byte *) out + i * BYTES_PER_FRAME);
	(*env)->ReleaseByteArrayElements(env, bufferEncoded, out, 0);
	(*env)->ReleaseShortArrayElements(env, bufferUnencoded, in, JNI_ABORT);
	return frames * BYTES_PER_FRAME;
}

/* Decodes whole frames of sizeEncoded bytes; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_zalvidor_wave_thinclient_media_GSMCodec_Decode(JNIEnv *env, jobject self,
		jbyteArray bufferEncoded, jint sizeEncoded, jshortArray bufferUnencoded, jint sizeUnencoded)
{
	int frames = sizeEncoded / BYTES_PER_FRAME, done = 0;
	jbyte *in;
	jshort *out;

	if (decoder == NULL) return 0;
	if (frames > sizeUnencoded / SAMPLES_PER_FRAME) frames = sizeUnencoded / SAMPLES_PER_FRAME;
	in = (*env)->GetByteArrayElements(env, bufferEncoded, NULL);
	out = (*env)->GetShortArrayElements(env, bufferUnencoded, NULL);
	while (done < frames && gsm_decode(decoder, (gsm_byte *) in + done * BYTES_PER_FRAME, (gsm_signal *) out + done * SAMPLES_PER_FRAME) == 0)
		done++;
	(*env)->ReleaseShortArrayElements(env, bufferUnencoded, out, 0);
	(*env)->ReleaseByteArrayElements(env, bufferEncoded, in, JNI_ABORT);
	return done * SAMPLES_PER_FRAME;
}
