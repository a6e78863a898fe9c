/*
 * Stand-in for the MPU board's SSH server (part of the board stand-in, a device): Apache MINA SSHD on the board
 * address, password authentication as root/root only, each command run as `chroot <root> /bin/sh -c <command>`
 * (a shell as `chroot <root> /bin/sh -i`), SFTP into the board root. The host key is made in a temp file.
 * Run as root: java -cp <sshd-osgi, sshd-sftp and slf4j-api jars> BoardSshServer.java [address [port]] root
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class BoardSshServer {

	public static void main(String[] args) throws Exception {
		String root = Path.of(args[args.length - 1]).toAbsolutePath().toString();
		Path hostKey = Files.createTempFile("board-hostkey", ".ser");
		Files.delete(hostKey);
		hostKey.toFile().deleteOnExit();

		SshServer server = SshServer.setUpDefaultServer();
		server.setHost(args.length > 1 ? args[0] : "127.0.0.2");
		server.setPort(args.length > 2 ? Integer.parseInt(args[1]) : 22);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
		server.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE));
		server.setPasswordAuthenticator((user, password, session) -> "root".equals(user) && "root".equals(password));
		server.setCommandFactory((channel, command) -> new InvertedShellWrapper(new ProcessShell("chroot", root, "/bin/sh", "-c", command)));
		server.setShellFactory(channel -> new InvertedShellWrapper(new ProcessShell("chroot", root, "/bin/sh", "-i")));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(Path.of(root)));
		server.start();
		System.out.printf("board SSH server on %s:%d, root %s%n", server.getHost(), server.getPort(), root);
		Thread.sleep(Long.MAX_VALUE);
	}
}
