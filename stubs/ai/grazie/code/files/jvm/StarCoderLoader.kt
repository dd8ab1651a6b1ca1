// Stand-in for the loader of the StarCoder tokenizer vocabulary, which cannot be had here.
// The stand-in encoder (StarCoderTextEncoder) needs nothing from it.
package ai.grazie.code.files.jvm

object StarCoderLoader
