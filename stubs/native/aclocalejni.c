/* Stands for libaclocalejni: ACTranslator's natives, handed to the engine stand-in. */
#include "forward.h"
FWDV(localization_ACTranslator, nativeInit, trInit, "()V", (), ())
FWD(jstring, Object, localization_ACTranslator, nativeTranslate, trTranslate, "(Ljava/lang/String;)Ljava/lang/String;", (, jstring s), (, s))
FWDV(localization_ACTranslator, nativeInvalidate, trInvalidate, "()V", (), ())
