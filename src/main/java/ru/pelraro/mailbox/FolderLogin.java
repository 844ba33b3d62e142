package ru.pelraro.mailbox;

public class FolderLogin {

	private final String password;
	private final long folderId;
    private String extra;

	public FolderLogin(final long folderId, final String password) {
		this.folderId = folderId;
		this.password = password;
	}

	
	@Override
	public int hashCode() {
		return (int) (folderId ^ (folderId >>> 32)) + 31;
	}


	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
            return true;
        }
		if (obj == null) {
            return false;
        }
		if (!(obj instanceof FolderLogin)) {
            return false;
        }
		final FolderLogin other = (FolderLogin) obj;
        return folderId == other.folderId;
    }


	@Override
	public String toString() {
		return "FolderLogin [folderId=" + folderId + ", password=" + password + "]";
	}

	public String getPassword() {
		return password;
	}

	public long getFolderId() {
		return folderId;
	}


    public String getExtra() {
        return extra;
    }

    public void setExtra(final String extra) {
        this.extra = extra;
    }
}
