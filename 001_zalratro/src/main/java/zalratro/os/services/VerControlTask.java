/*
 * Mirrors queued resource revisions from the CapResourceCommit table into a git working copy, then
 * commits and pushes them. run takes the shared lock and checks out the configured branch. For
 * every distinct resource id it then replays that resource's queued rows in commit-id order: the
 * first row creates the folder if it is missing, later rows rename, rewrite or delete files, and
 * each change written is followed by git add, commit and push. A handled row is removed through a
 * stored procedure unless it is the newest for its resource, and a later row with no GR data is
 * removed even then. Every git command goes through ProcessBuilderExecute, which turns a non-zero
 * exit into an exception.
 */
package zalratro.os.services;

import zalratro.db.AliasInfo;
import zalratro.db.StoredProc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run holds the given lock for its whole pass, so tasks built with the same lock never work on the
 * repository at the same time.
 */
public class VerControlTask implements Runnable {
    final private static Logger logger = LoggerFactory.getLogger(JobsTask.class);
    /**
     * Labels for the info file, in the same order as the first fourteen columns of
     * getQueueCommit's query; copyInfoOfRes and saveRes index both by position, so a new label
     * needs a matching column in that place.
     */
    private static final String[] title = {"Тип транслятора ИД", "Тип ресурса", "Конфигурация системы",
            "Пользователь", "Наименование", "Код", "Горячая клавиша", "Активность", "Дата создания",
            "Описание", "Путь размещения в меню", "Псевдоним для WEB ресурсов", "Версия сборки", "Автор"};

    /**
     * Stored procedure that deleteCapResource calls to drop a processed queue row.
     */
    private final String capResourceCommitDel = "capresourcecommitdel";
    /**
     * Per-resource info file that saveRes writes beside the .txt and .gr files.
     */
    private final String infoOfResFilename = "Информация о ресурсе.txt";

    final private AliasInfo alias;
    final private String path;
    final private String branch;
    final private ReentrantLock lock;

    public ReentrantLock getLock() {
        return lock;
    }

    public String getPath() {
        return path;
    }

    /**
     * Both properties must be non-empty or construction fails. The test connection is opened and
     * closed at once, and an SQLException there is only printed, so the task is still built when
     * the database is unreachable.
     */
    public VerControlTask(AliasInfo alias, Properties properties, ReentrantLock lock) throws Exception {
        this.alias = alias;
        this.lock = lock;

        path = properties.getProperty("path");
        if (path == null || path.isEmpty()) {
            throw new Exception("Attribute \"path\" not found");
        }

        branch = properties.getProperty("branch");
        if (branch == null || branch.isEmpty()) {
            throw new Exception("Attribute \"branch\" not found");
        }

        try {
            alias.getConnection(alias.getLogin()).close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Taken before checkout so the branch switch is inside the lock too; the finally block
        // releases it even when checkout throws.
        lock.lock();
        try {
            // A failed checkout throws a RuntimeException that the outer catch logs, and then no
            // row is processed.
            gitCheckoutBranch();

            // Two statements are needed because running a query on a Statement closes its previous
            // ResultSet; the id list lives on stmResToFix while stmQueueCommit is reused for each
            // resource's rows.
            try (Connection connection = alias.getConnection(alias.getLogin());
                 Statement stmQueueCommit = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                 Statement stmResToFix = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            ResultSet rsResToFix = getCapResourceCommit(stmResToFix);
            while (rsResToFix.next()) {
                // Discards uncommitted edits left by a resource that failed partway, so git add -A
                // does not sweep them into the next resource's commit.
                gitResetHead();

                try {
                    // Holds the previous row's label values for copyInfoOfRes to compare against;
                    // it is created per resource, so the first copy sees only nulls.
                    String[] infoOfRes = new String[title.length];

                    ResultSet rsQueueCommit = getQueueCommit(stmQueueCommit, rsResToFix.getInt("capresource_id"));
                    // The result of next is not checked; with no rows the following getters throw,
                    // and the catch below logs this and moves on to the next id.
                    rsQueueCommit.next();

                    copyInfoOfRes(rsQueueCommit, infoOfRes);
                    String nameFolder = getNameFolder(rsQueueCommit);
                    String nameTxtFile = getNameTxtFile(rsQueueCommit);
                    String nameGrFile = getNameGrFile(rsQueueCommit);

                    // The folder is <path>/<resourcetype_name>/<nameFolder>; repoPath rejects
                    // names that resolve outside the repository.
                    File path = new File(repoPath(rsQueueCommit.getString("resourcetype_name"), nameFolder));
                    // The first row is written and committed only when its folder is missing and
                    // it carries GR data; if the folder already exists, this row is not rewritten.
                    if (!path.exists() && rsQueueCommit.getBytes("CapResourceCommit_FileGR") != null) {
                        path.mkdirs();
                        saveRes(stmQueueCommit, rsQueueCommit, infoOfRes, nameFolder);

                        fixChanges(rsQueueCommit.getString("capresource_gits"), rsQueueCommit.getString("capresource_autorcommit"), rsQueueCommit.getString("capresource_comment"));
                    }
                    // The newest row stays queued. With rows 5, 7 and 9, lastId is 9: rows 5 and 7
                    // are deleted and 9 is read again as the first row on the next pass, where its
                    // folder already exists.
                    if (rsQueueCommit.getInt("CapResourceCommit_id") != rsQueueCommit.getInt("CapResourceCommit_lastId")) {
                        deleteCapResource(connection, rsQueueCommit.getInt("CapResourceCommit_id"));
                    }

                    while (rsQueueCommit.next()) {
                        // A row without GR data removes the resource's folder, located by the
                        // previous row's name.
                        if (rsQueueCommit.getBytes("CapResourceCommit_FileGR") == null) {
                            deleteFolder(new File(repoPath(rsQueueCommit.getString("resourcetype_name"), nameFolder)));
                        }
                        else {
                            String newNameFolder = getNameFolder(rsQueueCommit);
                            String newNameTxtFile = getNameTxtFile(rsQueueCommit);
                            String newNameGrFile = getNameGrFile(rsQueueCommit);

                            // Renames run before saveRes writes to the new names; otherwise the
                            // files under the old names would stay beside the new ones.
                            comparePathAndName(rsQueueCommit.getString("resourcetype_name"), nameFolder, nameTxtFile, nameGrFile, newNameFolder, newNameTxtFile, newNameGrFile);
                            nameFolder = newNameFolder;
                            nameTxtFile = newNameTxtFile;
                            nameGrFile = newNameGrFile;

                            // copyInfoOfRes always copies the new labels. The info file is
                            // rewritten only when it returns true; otherwise null skips it, while
                            // the .txt and .gr files are still written.
                            saveRes(stmQueueCommit, rsQueueCommit, copyInfoOfRes(rsQueueCommit,infoOfRes) ? infoOfRes : null, getNameFolder(rsQueueCommit));
                        }

                        // Runs after a deletion too, so the removal is committed and pushed.
                        fixChanges(rsQueueCommit.getString("capresource_gits"), rsQueueCommit.getString("capresource_autorcommit"), rsQueueCommit.getString("capresource_comment"));

                        // A deletion row is removed even when it is the newest for its resource.
                        if (rsQueueCommit.getInt("CapResourceCommit_id") != rsQueueCommit.getInt("CapResourceCommit_lastId") || rsQueueCommit.getBytes("CapResourceCommit_FileGR") == null)
                            deleteCapResource(connection, rsQueueCommit.getInt("CapResourceCommit_id"));
                    }
                } catch(Exception ex) {
                    logger.error("VerControlTask", ex);
                }

            }
            }
        } catch (Exception ex) {
            logger.error("VerControlTask", ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Joins the parts under path and normalizes both paths. For example, parts "Forms" and
     * "../../x" normalize to a path beside the repository, so IllegalArgumentException is thrown;
     * parts that resolve to the repository root itself, such as ".", are rejected too.
     */
    private String repoPath(String... parts) {
        Path base = Paths.get(this.path).toAbsolutePath().normalize();
        Path target = Paths.get(this.path, parts).toAbsolutePath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IllegalArgumentException(String.format("Path %s is outside of repository %s", target, base));
        }
        return target.toString();
    }

    private String getNameTxtFile(ResultSet rsQueueCommit) throws SQLException {
        return rsQueueCommit.getString("capresource_name")+".txt";
    }

    private String getNameGrFile(ResultSet rsQueueCommit) throws SQLException {
        return rsQueueCommit.getString("capresource_name")+".gr";
    }

    /**
     * The folder is renamed first so the file renames look inside newNameFolder. The txt and gr
     * names come from the same capresource_name, so a change in the txt name stands for both.
     */
    private void comparePathAndName(String resourcetype, String nameFolder, String nameTxtFile, String nameGrFile, String newNameFolder, String newNameTxtFile, String newNameGrFile) {
        if (!nameFolder.equals(newNameFolder)) {
            File path = new File(repoPath(resourcetype, nameFolder));
            path.renameTo(new File(repoPath(resourcetype, newNameFolder)));
        }

        if (!nameTxtFile.equals(newNameTxtFile)) {
            File path = new File(repoPath(resourcetype, newNameFolder, nameTxtFile));
            path.renameTo(new File(repoPath(resourcetype, newNameFolder, newNameTxtFile)));
            path = new File(repoPath(resourcetype, newNameFolder, nameGrFile));
            path.renameTo(new File(repoPath(resourcetype, newNameFolder, newNameGrFile)));
        }
    }

    /**
     * A null code becomes an empty string: name "Orders", code null and id 42 give "Orders  (42)"
     * with two spaces.
     */
    private String getNameFolder(ResultSet rsQueueCommit) throws SQLException {
        return String.format("%s %s (%s)", rsQueueCommit.getString("capresource_name"), rsQueueCommit.getString("capresource_code") == null ? "": rsQueueCommit.getString("capresource_code"), rsQueueCommit.getString("CapResource_id"));
    }

    /**
     * Returns null after logging when the query fails; next() on that null in run then throws, and
     * the outer catch logs it.
     */
    private ResultSet getCapResourceCommit(Statement stm) {
        ResultSet rs = null;
        try {
            rs = stm.executeQuery("SELECT distinct capresource_id FROM CapResourceCommit");
        } catch (SQLException ex) {
            logger.error("VerControlTask", ex);
        }
        return rs;
    }

    /**
     * Rows are ordered by commit id so replay runs oldest first; CapResourceCommit_lastId is the
     * same on every row, the highest commit id for the resource. Returns null after logging on
     * failure.
     */
    private ResultSet getQueueCommit(Statement stm, int id) {
        ResultSet rs = null;
        try {
            rs = stm.executeQuery(String.format("SELECT RTT.resourcetrantype_name, RT.resourcetype_name, CC.capconfig_name, concat(PU1.proguser_name, ' - ', PU1.proguser_fullname) proguser1, " +
                    "CPR.capresource_name, CPR.capresource_code, CPR.capresource_shortcut, CPR.capresource_active, CPR.capresource_date, CPR.capresource_remark, " +
                    "CPR.capresource_path, CPR.capresourcewww_name, CPR.capresource_build, CPR.capresource_autor, CPR.CapResourceCommit_id, (SELECT MAX(CPR1.CapResourceCommit_id) m FROM CapResourceCommit CPR1 WHERE CPR.capresource_id=CPR1.capresource_id) CapResourceCommit_lastId," +
                    "CPR.CapResource_id, CPR.capresource_text, CPR.CapResourceCommit_FileGR, " +
                    "CPR.capresource_datebeg, CPR.capresource_dateend, CPR.capresource_comment, CPR.capresource_gits, CPR.capresource_autorcommit " +
                    "FROM CapResourceCommit CPR " +
                    "INNER JOIN resourcetrantype RTT ON RTT.resourcetrantype_id=CPR.resourcetrantype_id " +
                    "INNER JOIN resourcetype RT ON RT.resourcetype_id=CPR.resourcetype_id " +
                    "INNER JOIN capconfig CC ON CC.capconfig_id=CPR.capconfig_id " +
                    "INNER JOIN Proguser PU1 ON PU1.proguser_id=CPR.proguser_id " +
                    "WHERE CPR.capresource_id=%s " +
                    "ORDER BY CPR.CapResourceCommit_id", id));
        } catch (SQLException ex) {
            logger.error("VerControlTask", ex);
        }
        return rs;
    }

    /**
     * Reads one capresource row by id, returning null after logging when the query fails.
     */
    private ResultSet getCapResource(Statement stm, int id) {
        ResultSet rs = null;
        try {
            rs = stm.executeQuery(String.format("SELECT CR.CapResource_id, CR.capresource_name, CR.capresource_code, " +
                    "CR.capresource_shortcut, CR.capresource_active, CR.capresource_date, CR.capresource_remark, " +
                    "CR.capresource_text, CR.capresource_blob, CR.capresource_pcode, CR.capresource_lastmodify, " +
                    "CR.capresource_texthash, CR.capresource_blobhash, CR.capresource_image, CR.capresource_jscode, " +
                    "CR.capresource_define, CR.capresource_datebeg, CR.capresource_dateend, " +
                    "CR.capresource_path, CR.capresourcewww_name, CR.capresource_build, CR.capresource_autor " +
                    "FROM capresource CR " +
                    "WHERE CR.capresource_id=%s ", id));
        } catch (SQLException ex) {
            logger.error("VerControlTask", ex);
        }
        return rs;
    }

    /**
     * Copies columns 1 to 14 into the array and returns true if any slot was null before or equal
     * to its new value. The first call, with all nulls, returns true; a later call where all
     * fourteen values differ returns false.
     */
    private boolean copyInfoOfRes(ResultSet rs, String[] infoOfRes) throws SQLException {
        boolean result = false;
        for (int i = 0; i < infoOfRes.length; i++) {

            if (infoOfRes[i] == null || infoOfRes[i].equals(rs.getString(i+1)))
                result = true;

            infoOfRes[i] = rs.getString(i+1);
        }
        return result;
    }

    /**
     * The target folder must already exist. The info file is written only when labels are given;
     * the txt and gr files are always overwritten.
     */
    private void saveRes(Statement stm, ResultSet rsQueueCommit, String[] infoOfRes, String nameFolder) throws SQLException, IOException {

        if (infoOfRes != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < title.length && i < infoOfRes.length; i++) {
                sb.append(String.format("%s: %s\n", title[i], infoOfRes[i]));
            }

            // trim drops the newline after the last label line.
            textToFile(sb.toString().trim(), repoPath(rsQueueCommit.getString("resourcetype_name"), nameFolder, infoOfResFilename));
        }
        blobToFile(rsQueueCommit.getBytes("capresource_text"), repoPath(rsQueueCommit.getString("resourcetype_name"), nameFolder, getNameTxtFile(rsQueueCommit)));
        blobToFile(rsQueueCommit.getBytes("CapResourceCommit_FileGR"), repoPath(rsQueueCommit.getString("resourcetype_name"), nameFolder, getNameGrFile(rsQueueCommit)));
    }

    /**
     * Overwrites the file in UTF-8; closing the writer flushes its encoder before the stream is
     * closed.
     */
    private void textToFile(String text, String path) throws IOException {
        File file = new File(path);
        FileOutputStream out = new FileOutputStream(file, false);
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(text);
        writer.close();
        out.close();
    }

    /**
     * A null blob still creates the file or truncates it to zero bytes.
     */
    private void blobToFile(byte[] blob, String path) throws IOException, SQLException {
        File file = new File(path);
        OutputStream out = new FileOutputStream(file);
        if (blob != null) {
            out.write(blob);
        }
        out.close();
    }


    /**
     * Passes the id as parameter 0. A failure is rethrown, so the per-resource catch in run stops
     * replaying that resource.
     */
    private void deleteCapResource(Connection conn, int id) {
        try {
            StoredProc sp = StoredProc.getInstance(conn, capResourceCommitDel);
            sp.clear();
            sp.setParam(0, id);
            sp.execute();
            logger.info(String.format("Deleted resource id %s", id));
        } catch (Exception ex) {
            logger.error(String.format("VerControlTask: Delete resource id %s", id), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Children are deleted before their directory, because File.delete removes only empty
     * directories.
     */
    private static void deleteFolder(File file) {
        if (file.isDirectory())
        {
            String[] files = file.list();
            if(null == files || files.length == 0)
            {
                file.delete();
            }
            else
            {
                for(String filename : files)
                {
                    deleteFolder(new File(file.getAbsolutePath() + File.separator + filename));
                }
                file.delete();
            }
        }
        else
        {
            file.delete();
        }
    }

    /**
     * Double quotes are replaced with single quotes; the message goes to git as one argument. A
     * non-zero exit, such as git having nothing to commit, becomes a RuntimeException.
     */
    private void gitCommit(String comment) {
        ProcessBuilder processBuilder = null;
        comment = comment.replaceAll("\"","'");
        try {
            processBuilder = new ProcessBuilder().directory(new File(path)).command("git", "commit", "-m", comment);
            ProcessBuilderExecute(processBuilder);
            logger.info(String.format("commit repo %s branch %s. Comment: %s", path, branch, comment));
        } catch (Exception ex) {
            logger.error("VerControlTask", ex);
            throw new RuntimeException(ex);
        }
    }

    private void gitAdd() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder().directory(new File(path)).command("git", "add", "-A");
            ProcessBuilderExecute(processBuilder);
        } catch (Exception ex) {
            logger.error("VerControlTask", ex);
            throw new RuntimeException(ex);
        }
    }

    private void gitCheckoutBranch() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder().directory(new File(path)).command("git", "checkout", branch);
            ProcessBuilderExecute(processBuilder);
            logger.info(String.format("checkout branch %s", branch));
        } catch (Exception ex) {
            logger.error("VerControlTask", ex);
            throw new RuntimeException(ex);
        }
    }

    private void gitResetHead() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder().directory(new File(path)).command("git", "reset", "--hard", "HEAD");
            ProcessBuilderExecute(processBuilder);
            logger.info("Files in repository reverted");
        } catch (Exception ex) {
            logger.error("VerControlTask", ex);
            throw new RuntimeException(ex);
        }
    }

    private void gitPush() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder().directory(new File(path)).command("git", "push", "origin", branch);

            ProcessBuilderExecute(processBuilder);
            logger.info(String.format("push branch %s", branch));
        } catch (Exception ex) {
            logger.error("VerControlTask", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs add -A, then commit, then push. gitsTask "T1", author "dev" and comment "text" give the
     * message "T1. dev: text".
     */
    private void fixChanges(String gitsTask, String author, String comment) {
        gitAdd();
        gitCommit(String.format("%s. %s: %s", gitsTask, author, comment));
        gitPush();
    }

    /**
     * Polls every 10 ms and drains both pipes each round so the child is not blocked on a full
     * pipe. The exit flag is read before that round's drain, so output written just before exit is
     * still collected. A non-zero exit throws with stderr text, or stdout when stderr is empty.
     */
    private void ProcessBuilderExecute (ProcessBuilder processBuilder) throws Exception {
        byte[] buf = new byte[2048];
        Process process = processBuilder.start();

        InputStream err = process.getErrorStream();
        InputStream out = process.getInputStream();
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream ();
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream ();
        boolean exit;
        do {
            process.waitFor(10, TimeUnit.MILLISECONDS);
            exit=!process.isAlive();
            read(out,outBuf,buf);
            read(err,errBuf,buf);
        } while (!exit);

        if(process.exitValue()!=0) {
            throw new Exception (getErrorMessage(errBuf,outBuf));
        }

    }

    /**
     * Reads only what available() reports, in chunks no larger than buf, so it never blocks
     * waiting for output.
     */
    private static void read (InputStream in, OutputStream out, byte[] buf) throws IOException{
        while(true) {
            int n=in.available();
            if(n<=0) { break; }
            int count=in.read(buf, 0, Math.min(n, buf.length));
            if(count<=0) { break; }
            out.write(buf, 0, count);
        }
    }

    /**
     * Returns the first non-empty buffer, in argument order, decoded as cp1251, or null when all
     * are empty.
     */
    private static String getErrorMessage (ByteArrayOutputStream... buffers) throws IOException {
        for(ByteArrayOutputStream buffer: buffers) {
            if(buffer.size()>0) {
                return new String(buffer.toByteArray(), "cp1251");
            }
        }
        return null;
    }

}
