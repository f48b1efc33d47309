// Stand-in for Java Advanced Imaging's javax.media.jai.operator.ColorQuantizerType, which no
// registry serves: just a named tag for the quantizer choice; the constants live in
// ColorQuantizerDescriptor.
package javax.media.jai.operator;

public final class ColorQuantizerType {
	private final String name;

	ColorQuantizerType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
