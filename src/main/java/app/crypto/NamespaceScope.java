package app.crypto;

import java.util.ArrayList;
import java.util.List;

/** Prefix bindings of MarkupScanner: one list per element that declares namespaces, newest last. */
public class NamespaceScope {
	public List<List<PrefixedName>> scopes = new ArrayList<>();
	public List<PrefixedName> current = null;
	public int depth = 0;

	public void declare(PrefixedName binding) {
		if (current == null) {
			current = new ArrayList<>();
			scopes.add(current);
			depth = 0;
		}
		current.add(binding);
	}

	/** The newest binding of the prefix; the empty prefix is bound to no namespace ("") unless declared. */
	public PrefixedName lookup(String prefix) {
		for (int i = scopes.size() - 1; i >= 0; i--) {
			List<PrefixedName> scope = scopes.get(i);
			for (int j = scope.size() - 1; j >= 0; j--) {
				if (scope.get(j).prefix.equals(prefix)) {
					return scope.get(j);
				}
			}
		}
		return prefix.length() == 0 ? new PrefixedName("", "") : null;
	}
}
