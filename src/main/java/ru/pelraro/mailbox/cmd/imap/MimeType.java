package ru.pelraro.mailbox.cmd.imap;

final class MimeType
{
    public static final MimeType MULTIPART = new MimeType("multipart");
    public static final MimeType TEXT = new MimeType("text");
    public static final MimeType IMAGE = new MimeType("image");
    public static final MimeType MULTIPART_ALTERNATIVE = new MimeType("multipart", "alternative");
    public static final MimeType MULTIPART_RELATED = new MimeType("multipart", "related");
    public static final MimeType TEXT_HTML = new MimeType("text", "html");
    public static final MimeType TEXT_PLAIN = new MimeType("text", "plain");

    /**
     * There is no equals override, so two MimeType values are equal only when they are the same
     * constant.
     */
    private final String type;
    private final String subtype;


    private MimeType(String type, String subtype)
    {
        this.type = type;
        this.subtype = subtype;
    }

    private MimeType(String type)
    {
        this(type, "*");
    }

    @Override
    public String toString()
    {
        // Joins type and subtype with a slash, e.g. TEXT_HTML gives "text/html".
        return type + "/" + subtype;
    }

    public String getSubtype()
    {
        return subtype;
    }

}
