/*
 * Stand-in der nativen c-tree Client-Bibliothek (nicht das Produkt des Herstellers). Der Server
 * lädt "ctree" beim Start der isCOBOL-Umgebung (NativeLibs.loadAuto); die Stand-in-Laufzeit
 * (stubs/com/iscobol) braucht keine nativen Funktionen, die Bibliothek ist daher leer.
 * Bauen: gcc -shared -fPIC -o <verzeichnis>/libctree.so ctree.c
 * und den Server mit -Dpridanex.native.path=<verzeichnis> starten.
 */
int ctree_standin_version(void) {
	return 1;
}
