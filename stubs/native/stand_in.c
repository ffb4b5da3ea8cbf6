/* Stands in for the native libraries that the app loads: the SDK's engine library libcpcapi2 and the
 * JNI libraries cpccrashreportv7, cpcmarisav7, cpcphonenumberv7 and cpcldapv7. Built once per library
 * name (LIBNAME) by build.sh. The engine itself is the Java loopback engine under stubs/java, so each
 * library only has to load: JNI_OnLoad asks for JNI 1.6. */

#define JNI_VERSION_1_6 0x00010006

#ifndef LIBNAME
#define LIBNAME "stand-in"
#endif

const char *stand_in_library_name(void)
{
    return LIBNAME;
}

int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
