/*
 * Stand-in for Windows' ACL view (NTFS security). As the default file system provider, it hands
 * every call to the built-in one, but answers AclFileAttributeView from the POSIX owner and the
 * rw bits of owner, group and others (Everyone), naming accounts after property stubs.domain.
 */
import java.io.File;
import java.io.IOException;
import java.lang.reflect.*;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.*;
import java.nio.file.attribute.*;
import java.nio.file.spi.FileSystemProvider;
import java.util.*;

public class WindowsAclProvider extends FileSystemProvider {

	private final FileSystemProvider d;
	private final FileSystem fs;

	public WindowsAclProvider(final FileSystemProvider builtin) {
		d = builtin;
		final FileSystem dfs = builtin.getFileSystem(URI.create("file:///"));
		fs = new FileSystem() {
			public FileSystemProvider provider() { return WindowsAclProvider.this; }
			public void close() throws IOException { dfs.close(); }
			public boolean isOpen() { return dfs.isOpen(); }
			public boolean isReadOnly() { return dfs.isReadOnly(); }
			public String getSeparator() { return dfs.getSeparator(); }
			public Iterable<Path> getRootDirectories() { return dfs.getRootDirectories(); }
			public Iterable<FileStore> getFileStores() { return dfs.getFileStores(); }
			public Set<String> supportedFileAttributeViews() { return dfs.supportedFileAttributeViews(); }
			public Path getPath(String first, String... more) { return wrap(dfs.getPath(first, more), this); }
			public PathMatcher getPathMatcher(String syntax) { return dfs.getPathMatcher(syntax); }
			public UserPrincipalLookupService getUserPrincipalLookupService() { return dfs.getUserPrincipalLookupService(); }
			public WatchService newWatchService() throws IOException { return dfs.newWatchService(); }
		};
	}

	private record Handler(Path path, FileSystem fs) implements InvocationHandler {
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getName().equals("getFileSystem")) return fs;
			if (m.getName().equals("toFile")) return new File(path.toString());
			for (int i = 0; args != null && i < args.length; i++) args[i] = u(args[i]);
			try {
				final Object r = m.invoke(path, args);
				return r instanceof Path ? wrap((Path) r, fs) : r;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	private static Path wrap(Path p, FileSystem fs) {
		return (Path) Proxy.newProxyInstance(Path.class.getClassLoader(), new Class<?>[] { Path.class }, new Handler(p, fs));
	}

	@SuppressWarnings("unchecked")
	private static <T> T u(T o) {
		return o != null && Proxy.isProxyClass(o.getClass()) ? (T) ((Handler) Proxy.getInvocationHandler(o)).path : o;
	}

	private static UserPrincipal account(UserPrincipal p) {
		// The domain comes from stubs.domain and not, as on Windows, from the account itself.
		return () -> System.getProperty("stubs.domain") + "\\" + p.getName();
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(Path p, Class<V> type, LinkOption... o) {
		if (type != AclFileAttributeView.class) return d.getFileAttributeView(u(p), type, o);
		final PosixFileAttributeView posix = d.getFileAttributeView(u(p), PosixFileAttributeView.class, o);
		return type.cast(new AclFileAttributeView() {
			public String name() { return "acl"; }
			public UserPrincipal getOwner() throws IOException { return account(posix.getOwner()); }
			// Setting the owner or the ACL throws here, whereas Windows' ACL view writes them to
			// the file.
			public void setOwner(UserPrincipal owner) { throw new UnsupportedOperationException(); }
			public void setAcl(List<AclEntry> acl) { throw new UnsupportedOperationException(); }

			// Windows returns the file's real access entries, which may include DENY entries and
			// many other rights. Here there are at most three ALLOW entries, for owner, group and
			// others, built only from the r and w bits. For example, rw-r--r-- gives owner
			// READ_DATA and WRITE_DATA, group READ_DATA and Everyone READ_DATA.
			public List<AclEntry> getAcl() throws IOException {
				final PosixFileAttributes a = posix.readAttributes();
				final UserPrincipal[] who = { account(a.owner()), account(a.group()), () -> "\\Tout le monde" };
				final PosixFilePermission[] bits = PosixFilePermission.values();
				final List<AclEntry> acl = new ArrayList<AclEntry>();
				for (int i = 0; i < who.length; i++) {
					final Set<AclEntryPermission> perms = EnumSet.noneOf(AclEntryPermission.class);
					if (a.permissions().contains(bits[3 * i])) perms.add(AclEntryPermission.READ_DATA);
					if (a.permissions().contains(bits[3 * i + 1])) perms.add(AclEntryPermission.WRITE_DATA);
					if (!perms.isEmpty()) acl.add(AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(who[i]).setPermissions(perms).build());
				}
				return acl;
			}
		});
	}

	public String getScheme() { return d.getScheme(); }
	public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException { return d.newFileSystem(uri, env); }
	public FileSystem getFileSystem(URI uri) { return fs; }
	public Path getPath(URI uri) { return wrap(d.getPath(uri), fs); }
	public SeekableByteChannel newByteChannel(Path p, Set<? extends OpenOption> o, FileAttribute<?>... a) throws IOException { return d.newByteChannel(u(p), o, a); }
	public DirectoryStream<Path> newDirectoryStream(Path p, DirectoryStream.Filter<? super Path> f) throws IOException { return d.newDirectoryStream(u(p), f); }
	public void createDirectory(Path p, FileAttribute<?>... a) throws IOException { d.createDirectory(u(p), a); }
	public void delete(Path p) throws IOException { d.delete(u(p)); }
	public void copy(Path s, Path t, CopyOption... o) throws IOException { d.copy(u(s), u(t), o); }
	public void move(Path s, Path t, CopyOption... o) throws IOException { d.move(u(s), u(t), o); }
	public boolean isSameFile(Path p, Path q) throws IOException { return d.isSameFile(u(p), u(q)); }
	public boolean isHidden(Path p) throws IOException { return d.isHidden(u(p)); }
	public FileStore getFileStore(Path p) throws IOException { return d.getFileStore(u(p)); }
	public void checkAccess(Path p, AccessMode... m) throws IOException { d.checkAccess(u(p), m); }
	public <A extends BasicFileAttributes> A readAttributes(Path p, Class<A> t, LinkOption... o) throws IOException { return d.readAttributes(u(p), t, o); }
	public Map<String, Object> readAttributes(Path p, String a, LinkOption... o) throws IOException { return d.readAttributes(u(p), a, o); }
	public void setAttribute(Path p, String a, Object v, LinkOption... o) throws IOException { d.setAttribute(u(p), a, v, o); }
}
