import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Rewrites a class of android-all so that Kotlin reads its nullability annotations as the SDK's
 * android.jar has them: android.annotation.Nullable/NonNull become androidx.annotation's
 * RecentlyNullable/RecentlyNonNull, which Kotlin reports as warnings, not errors. Only the
 * annotation type names in the constant pool change. Run by the build for the Kotlin compile:
 * java tools/RecentlyNullable.java <class file in> <class file out>.
 */
public class RecentlyNullable {

    public static void main(String[] args) throws IOException {
        DataInputStream in = new DataInputStream(Files.newInputStream(Paths.get(args[0])));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    String text = in.readUTF();
                    if (text.equals("Landroid/annotation/Nullable;")) {
                        text = "Landroidx/annotation/RecentlyNullable;";
                    } else if (text.equals("Landroid/annotation/NonNull;")) {
                        text = "Landroidx/annotation/RecentlyNonNull;";
                    }
                    out.writeUTF(text);
                    break;
                case 5:
                case 6:
                    copy(in, out, 8);
                    i++;
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    copy(in, out, 2);
                    break;
                case 15:
                    copy(in, out, 3);
                    break;
                default:
                    copy(in, out, 4);
            }
        }
        copy(in, out, -1);
        Path target = Paths.get(args[1]);
        Files.createDirectories(target.getParent());
        Files.write(target, bytes.toByteArray());
    }

    private static void copy(DataInputStream in, DataOutputStream out, int length) throws IOException {
        byte[] data = length < 0 ? in.readAllBytes() : new byte[length];
        if (length >= 0) {
            in.readFully(data);
        }
        out.write(data);
    }
}
