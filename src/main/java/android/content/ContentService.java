package android.content;

/** The system service behind the content resolver's sync calls. */
public final class ContentService {
}
