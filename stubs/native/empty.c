/* Stands for a dependency library the jni classes load first; it holds no code. */
