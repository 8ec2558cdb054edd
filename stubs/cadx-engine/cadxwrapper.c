/*
 * STAND-IN for the CAD engine that CadXJNIImpl loads (cadxwrapper.dll). The real engine is a CAD
 * system and is not rebuilt here; this library only lets CadXServer run. It has just the natives
 * CadXServer calls, and does plain work from its input:
 * - a design, a board table (defaults) or a standard is a text file of name=value lines;
 * - OpenDesign fails, with an error text, for a file it can't read;
 * - each Save* / Generate* / Output* native writes its output file with a line naming the design
 *   and the format or size asked, followed by the settings made on the design;
 * - the Return* / Eval* natives answer from the open design's lines; code-4 parameters of a print
 *   item, an embedded design or the manufacturing data are the lines prefixed printitem.N.,
 *   embdesign.N. or mfg.;
 * - ReturnDesignType goes by the file's extension (.ard, .a3d, .mfg).
 * Built by the Maven build with gcc; an ELF shared library under the name the Java side loads.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define FN(name) JNICALL Java_com_dorviza_webcenter_cadxserver_CadXJNIImpl_##name
#define MAX_LINES 256
#define TEXT 1024

typedef struct { char name[TEXT]; char value[TEXT]; } line_t;

static line_t lines[MAX_LINES];  /* the open design, defaults or standard */
static int count;
static char source[TEXT];        /* its file; empty when none is open */
static char settings[4 * TEXT];  /* what was set on the open design */
static char prefix[64];          /* the code-4 parameters' context */
static char language[64];
static char target[TEXT];        /* the design a standard is run on */
static char error[2 * TEXT] = "no error";
static short unit;

static const char *OUTPUT_TYPES[][2] = { { "PDF", "pdf" }, { "DXF", "dxf" }, { "SVG", "svg" } };
#define OUTPUT_TYPE_COUNT 3

static short fail(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vsnprintf(error, sizeof error, fmt, args);
    va_end(args);
    return 1;
}

/* copies a Java string into buf; null becomes "" */
static char *str(JNIEnv *env, jstring s, char *buf) {
    buf[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, TEXT, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

static void close_source(void) {
    count = 0;
    source[0] = settings[0] = prefix[0] = 0;
}

static short load(const char *path, const char *what) {
    char buf[2 * TEXT];
    FILE *f = fopen(path, "r");
    close_source();
    if (f == NULL) {
        return fail("cannot read %s %s", what, path);
    }
    while (count < MAX_LINES && fgets(buf, sizeof buf, f) != NULL) {
        char *eq = strchr(buf, '=');
        buf[strcspn(buf, "\r\n")] = 0;
        if (eq != NULL && eq != buf) {
            *eq = 0;
            snprintf(lines[count].name, TEXT, "%s", buf);
            snprintf(lines[count].value, TEXT, "%s", eq + 1);
            count++;
        }
    }
    fclose(f);
    snprintf(source, sizeof source, "%s", path);
    return 0;
}

static line_t *find(const char *context, const char *name) {
    int i;
    char key[2 * TEXT];
    snprintf(key, sizeof key, "%s%s", context, name);
    for (i = 0; i < count; i++) {
        if (strcmp(lines[i].name, key) == 0) {
            return &lines[i];
        }
    }
    return NULL;
}

static const char *lookup(const char *context, const char *name) {
    line_t *l;
    if (source[0] == 0) {
        fail("no design open");
        return NULL;
    }
    l = find(context, name);
    if (l == NULL) {
        fail("%s has no value %s%s", source, context, name);
        return NULL;
    }
    return l->value;
}

static jstring text(JNIEnv *env, jstring name, const char *context) {
    char buf[TEXT];
    const char *value = lookup(context, str(env, name, buf));
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

static jdouble number(JNIEnv *env, jstring name, const char *context) {
    char buf[TEXT];
    const char *value = lookup(context, str(env, name, buf));
    return value == NULL ? NAN : atof(value);
}

/* opens output for writing; NULL, with the error set, when it can't */
static FILE *create(JNIEnv *env, jstring output) {
    char path[TEXT];
    FILE *f = fopen(str(env, output, path), "w");
    if (f == NULL) {
        fail("cannot write %s", path);
    }
    return f;
}

/* writes output with a line naming the design and what was asked, then the settings */
static short write_out(JNIEnv *env, jstring output, const char *fmt, ...) {
    va_list args;
    FILE *f;
    if (source[0] == 0) {
        return fail("no design open");
    }
    if ((f = create(env, output)) == NULL) {
        return 1;
    }
    fprintf(f, "%s: ", source);
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fprintf(f, "\n%s", settings);
    fclose(f);
    return 0;
}

static void note(const char *fmt, ...) {
    va_list args;
    size_t used = strlen(settings);
    va_start(args, fmt);
    vsnprintf(settings + used, sizeof settings - used, fmt, args);
    va_end(args);
}

/* --- the engine instances --- */

JNIEXPORT jlong FN(InitCadXInstance)(JNIEnv *env, jobject self, jstring p1, jstring p2, jstring p3) {
    close_source();
    return 0;
}

JNIEXPORT void FN(ExitCadXInstance)(JNIEnv *env, jobject self) {
    close_source();
}

JNIEXPORT jstring FN(ReturnErrorString)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, error);
}

JNIEXPORT jshort FN(GetUnit)(JNIEnv *env, jobject self) {
    return unit;
}

/* --- output types --- */

JNIEXPORT jobjectArray FN(GetOutputsTypeList)(JNIEnv *env, jobject self, jshort u) {
    int i;
    jobjectArray out = (*env)->NewObjectArray(env, OUTPUT_TYPE_COUNT,
        (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < OUTPUT_TYPE_COUNT; i++) {
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, OUTPUT_TYPES[i][0]));
    }
    return out;
}

JNIEXPORT jstring FN(GetOutputDefExt)(JNIEnv *env, jobject self, jstring type, jshort u) {
    int i;
    char buf[TEXT];
    str(env, type, buf);
    for (i = 0; i < OUTPUT_TYPE_COUNT; i++) {
        if (strcasecmp(buf, OUTPUT_TYPES[i][0]) == 0) {
            return (*env)->NewStringUTF(env, OUTPUT_TYPES[i][1]);
        }
    }
    fail("unknown output type %s", buf);
    return NULL;
}

/* --- designs --- */

JNIEXPORT jshort FN(OpenDesign)(JNIEnv *env, jobject self, jstring input, jshort u) {
    char path[TEXT];
    unit = u;
    return load(str(env, input, path), "design");
}

JNIEXPORT jshort FN(CloseDesign)(JNIEnv *env, jobject self) {
    close_source();
    return 0;
}

JNIEXPORT jlong FN(ReturnDesignType)(JNIEnv *env, jobject self, jstring input) {
    char path[TEXT];
    const char *ext = strrchr(str(env, input, path), '.');
    if (ext == NULL) {
        return 0;
    }
    return strcasecmp(ext, ".ard") == 0 ? 1 : strcasecmp(ext, ".a3d") == 0 ? 2 : strcasecmp(ext, ".mfg") == 0 ? 3 : 0;
}

JNIEXPORT jshort FN(SetOverlayClass)(JNIEnv *env, jobject self, jint index, jshort overlayClass) {
    note("overlay %d: class %d\n", index, overlayClass);
    return 0;
}

JNIEXPORT void FN(SetPrintSide)(JNIEnv *env, jobject self, jshort side) {
    note("print side %d\n", side);
}

JNIEXPORT jshort FN(RegisterBitmap)(JNIEnv *env, jobject self, jstring bitmap, jstring type, jlong width,
        jlong height, jdouble scaleX, jdouble scaleY, jdouble factor) {
    char path[TEXT], kind[TEXT];
    FILE *f = fopen(str(env, bitmap, path), "r");
    if (f == NULL) {
        return fail("cannot read bitmap %s", path);
    }
    fclose(f);
    note("bitmap %s (%s) scaled %gx%g\n", path, str(env, type, kind), scaleX, scaleY);
    return 0;
}

JNIEXPORT jshort FN(SaveAsBitmap)(JNIEnv *env, jobject self, jshort format, jstring output, jshort width,
        jshort height) {
    return write_out(env, output, "bitmap, format %d, size %dx%d", format, width, height);
}

JNIEXPORT jshort FN(SaveAsESVG)(JNIEnv *env, jobject self, jstring output) {
    return write_out(env, output, "ESVG view");
}

JNIEXPORT jshort FN(SaveAsThumbnail)(JNIEnv *env, jobject self, jshort format, jstring output, jshort width,
        jshort height) {
    return write_out(env, output, "thumbnail, format %d, size %dx%d", format, width, height);
}

JNIEXPORT jshort FN(GenerateDefaultJPEGThumbnail)(JNIEnv *env, jobject self, jstring output) {
    return write_out(env, output, "JPEG thumbnail, default size");
}

JNIEXPORT jshort FN(GenerateDefaultDimensionedJPEGThumbnail)(JNIEnv *env, jobject self, jstring output,
        jint width, jint height) {
    return write_out(env, output, "JPEG thumbnail, size %dx%d", width, height);
}

JNIEXPORT jshort FN(OutputDesign)(JNIEnv *env, jobject self, jstring output, jshort u, jstring ext) {
    char buf[TEXT];
    return write_out(env, output, "output .%s, unit %d", str(env, ext, buf), u);
}

JNIEXPORT jshort FN(SaveAs3DVRML)(JNIEnv *env, jobject self, jstring output) {
    return write_out(env, output, "3D view, VRML");
}

JNIEXPORT jshort FN(SaveAs3DCollada)(JNIEnv *env, jobject self, jstring output, jshort width, jshort height,
        jshort p3, jshort p4) {
    return write_out(env, output, "3D view, COLLADA, size %dx%d", width, height);
}

/* --- 3D documents: each opens its input, writes and closes --- */

static short a3d(JNIEnv *env, jstring input, jstring output, const char *what, jint width, jint height) {
    char path[TEXT];
    short rc = load(str(env, input, path), "3D document");
    if (rc == 0) {
        rc = write_out(env, output, "%s, size %dx%d", what, width, height);
        close_source();
    }
    return rc;
}

JNIEXPORT jshort FN(A3DGenerate3DVRML)(JNIEnv *env, jobject self, jstring input, jstring output) {
    return a3d(env, input, output, "3D view, VRML", 0, 0);
}

JNIEXPORT jshort FN(A3DGenerate3DCollada)(JNIEnv *env, jobject self, jstring input, jstring output, jshort p2,
        jshort p3, jshort p4) {
    return a3d(env, input, output, "3D view, COLLADA", 0, 0);
}

JNIEXPORT jshort FN(A3DGenerateDefaultJPEGThumbnail)(JNIEnv *env, jobject self, jstring input, jstring output) {
    return a3d(env, input, output, "JPEG thumbnail", 0, 0);
}

JNIEXPORT jshort FN(A3DGenerateDefaultDimensionedJPEGThumbnail)(JNIEnv *env, jobject self, jstring input,
        jstring output, jint width, jint height) {
    return a3d(env, input, output, "JPEG thumbnail", width, height);
}

/* --- design values --- */

JNIEXPORT jstring FN(ReturnTextVariable)(JNIEnv *env, jobject self, jstring name) {
    return text(env, name, "");
}

JNIEXPORT jdouble FN(ReturnNumericVariable)(JNIEnv *env, jobject self, jstring name) {
    return number(env, name, "");
}

JNIEXPORT jstring FN(ReturnTextCode4Param)(JNIEnv *env, jobject self, jstring name) {
    return text(env, name, prefix);
}

JNIEXPORT jdouble FN(ReturnNumericCode4Param)(JNIEnv *env, jobject self, jstring name) {
    return number(env, name, prefix);
}

JNIEXPORT jstring FN(EvalTextExpression)(JNIEnv *env, jobject self, jstring expression) {
    return text(env, expression, "");
}

JNIEXPORT jdouble FN(EvalNumericExpression)(JNIEnv *env, jobject self, jstring expression) {
    return number(env, expression, "");
}

static short code_for(const char *fmt, long index) {
    if (source[0] == 0) {
        return fail("no design open");
    }
    snprintf(prefix, sizeof prefix, fmt, index);
    return 0;
}

JNIEXPORT jshort FN(SetCodeForPrintitem)(JNIEnv *env, jobject self, jlong index, jboolean flag) {
    return code_for("printitem.%ld.", (long) index);
}

JNIEXPORT jshort FN(SetCodeForEmbDesign)(JNIEnv *env, jobject self, jlong index, jboolean flag) {
    return code_for("embdesign.%ld.", (long) index);
}

JNIEXPORT jshort FN(SetCodeForManufacturing)(JNIEnv *env, jobject self) {
    return code_for("mfg.", 0);
}

/* the lines as XML elements, to be freed, or NULL when nothing is open */
static char *xml(const char *root, const char *element, const char *attributes) {
    int i;
    size_t used;
    char *buf;
    if (source[0] == 0) {
        fail("nothing open");
        return NULL;
    }
    buf = malloc((size_t) (count + 2) * 3 * TEXT);
    used = sprintf(buf, "<%s source=\"%s\"%s>", root, source, attributes);
    for (i = 0; i < count; i++) {
        used += sprintf(buf + used, "<%s name=\"%s\">%s</%s>", element, lines[i].name, lines[i].value, element);
    }
    sprintf(buf + used, "</%s>", root);
    return buf;
}

JNIEXPORT jstring FN(GetDocROMDXml)(JNIEnv *env, jobject self) {
    jstring out;
    char *doc = xml("romd", "value", "");
    if (doc == NULL) {
        return NULL;
    }
    out = (*env)->NewStringUTF(env, doc);
    free(doc);
    return out;
}

static short write_xml(JNIEnv *env, jstring output, const char *root, const char *element,
        const char *attributes) {
    FILE *f;
    char *doc = xml(root, element, attributes);
    if (doc == NULL || (f = create(env, output)) == NULL) {
        free(doc);
        return 1;
    }
    fprintf(f, "%s\n", doc);
    fclose(f);
    free(doc);
    return 0;
}

/* --- defaults: the board table --- */

JNIEXPORT jlong FN(InitDefaultsInstance)(JNIEnv *env, jobject self, jstring defaults, jstring p2, jstring p3) {
    char path[TEXT];
    return load(str(env, defaults, path), "defaults");
}

JNIEXPORT void FN(ExitDefaultsInstance)(JNIEnv *env, jobject self) {
    close_source();
}

JNIEXPORT jshort FN(GetBoardTableXml)(JNIEnv *env, jobject self, jshort u, jstring output) {
    char attributes[64];
    snprintf(attributes, sizeof attributes, " unit=\"%d\"", u);
    return write_xml(env, output, "boards", "board", attributes);
}

/* --- standards: a standard is its parameters with their defaults --- */

JNIEXPORT jlong FN(InitCadXStandardInstance)(JNIEnv *env, jobject self, jstring p1, jstring p2, jstring p3) {
    close_source();
    return 0;
}

JNIEXPORT void FN(ExitCadXStandardInstance)(JNIEnv *env, jobject self) {
    close_source();
}

JNIEXPORT void FN(SetInteractiveMode)(JNIEnv *env, jobject self, jshort mode) {
    note("interactive mode %d\n", mode);
}

JNIEXPORT jshort FN(DisableRebuild)(JNIEnv *env, jobject self, jboolean disable) {
    note("rebuild %s\n", disable ? "disabled" : "enabled");
    return 0;
}

JNIEXPORT jshort FN(CadXSTDOpenStandard)(JNIEnv *env, jobject self, jstring standard, jshort menuType,
        jshort menuLevel, jstring lang, jstring design) {
    char path[TEXT], buf[TEXT];
    if (load(str(env, standard, path), "standard") != 0) {
        return 1;
    }
    snprintf(language, sizeof language, "%s", str(env, lang, buf));
    str(env, design, target);
    return 0;
}

JNIEXPORT jshort FN(CadXSTDGetIQMenuXML)(JNIEnv *env, jobject self, jstring output, jshort u, jshort menuType,
        jshort menuLevel, jshort interactive) {
    char attributes[128];
    snprintf(attributes, sizeof attributes, " language=\"%s\" unit=\"%d\" type=\"%d\" level=\"%d\"",
        language, u, menuType, menuLevel);
    return write_xml(env, output, "menu", "parameter", attributes);
}

/* sets each variable of the table on the standard; a name it doesn't have is an error */
JNIEXPORT jshort FN(CadXSTDRunStandardWithVars)(JNIEnv *env, jobject self, jobject vars) {
    jclass map = (*env)->FindClass(env, "java/util/Map");
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID keySet = (*env)->GetMethodID(env, map, "keySet", "()Ljava/util/Set;");
    jmethodID get = (*env)->GetMethodID(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID toArray = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Set"), "toArray",
        "()[Ljava/lang/Object;");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jobjectArray keys = (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, vars, keySet), toArray);
    jsize i, n = (*env)->GetArrayLength(env, keys);
    char name[TEXT];
    if (source[0] == 0) {
        return fail("no standard open");
    }
    for (i = 0; i < n; i++) {
        jobject key = (*env)->GetObjectArrayElement(env, keys, i);
        line_t *l = find("", str(env, (*env)->CallObjectMethod(env, key, toString), name));
        if (l == NULL) {
            return fail("standard %s has no parameter %s", source, name);
        }
        str(env, (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, vars, get, key), toString), l->value);
    }
    return 0;
}

JNIEXPORT jshort FN(CadXSTDSave)(JNIEnv *env, jobject self, jstring output) {
    int i;
    FILE *f;
    if (source[0] == 0) {
        return fail("no standard open");
    }
    if ((f = create(env, output)) == NULL) {
        return 1;
    }
    fprintf(f, "standard=%s\ndesign=%s\nlanguage=%s\n", source, target, language);
    for (i = 0; i < count; i++) {
        fprintf(f, "%s=%s\n", lines[i].name, lines[i].value);
    }
    fclose(f);
    return 0;
}

JNIEXPORT jstring FN(CadXSTDGetError)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, error);
}
