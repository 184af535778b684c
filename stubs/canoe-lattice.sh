#!/bin/sh
# Stand-in for the external phrase-based decoder that SMT.CanoeCaller runs (not available here).
# Usage: canoe-lattice.sh PHRASE_TABLE LATTICE_OUT
# Reads one source sentence from stdin and writes to LATTICE_OUT the Carmel lattice of all its
# monotone segmentations into phrases of PHRASE_TABLE ("src ||| tgt ||| logprob" lines), words
# missing from the table passing through unchanged at log probability -10. States are source
# positions; each edge carries the target phrase, its source span (a=) and its score as the one
# feature (v=); the last state goes to FINAL by an empty edge of score 0.
awk -v out="$2" '
FNR == NR {
	n = split($0, f, / \|\|\| /)
	if (n >= 3) {
		k = f[1] SUBSEP (++cnt[f[1]])
		tgt[k] = f[2]; sc[k] = f[3] + 0
	}
	next
}
{
	n = split($0, w, " ")
	print "FINAL" > out
	for (i = 1; i <= n; i++) {
		src = ""
		for (j = i; j <= n && j < i + 3; j++) {
			src = (j == i) ? w[j] : src " " w[j]
			for (c = 1; c <= cnt[src]; c++)
				edge(i - 1, j, tgt[src SUBSEP c], sc[src SUBSEP c])
			if (j == i && cnt[src] == 0)
				edge(i - 1, j, w[j], -10)
		}
	}
	printf "(%d (FINAL \"\" 0))\n", n > out
	close(out)
	exit
}
function edge(from, to, phrase, score) {
	printf "(%d (%d \"\\\"%s\\\" a=[?;%d-%d;?] v=[%s]\" %s))\n", from, to, phrase, from, to - 1, score, score > out
}
' "$1" -
