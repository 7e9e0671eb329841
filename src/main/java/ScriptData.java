/**
 * Plain holder for script tables and their counts.
 */
public final class ScriptData {
	short[][] commands;
	short[] params;
	byte[][] bytes;
	int count;
	int size;
}
