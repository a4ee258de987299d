package ak.im.modules.dlp;

public class FileSender {
	// CTORS []
	// OTHER None sendFile()
}
