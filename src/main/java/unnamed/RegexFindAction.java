package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

/**
 * Runs the search only when invoked, with the regex, input and start index captured at
 * construction.
 */
public final class RegexFindAction implements Function0 {
    public final Regex regex;
    public final CharSequence input;
    public final int startIndex;

    public RegexFindAction(Regex regex, CharSequence input, int startIndex) {
        this.regex = regex;
        this.input = input;
        this.startIndex = startIndex;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return this.regex.find(this.input, this.startIndex);
    }
}
