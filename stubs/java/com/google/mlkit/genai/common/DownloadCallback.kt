// Stand-in (stubs/): receives the states of a model download, not in the tree; written from its
// callers, which pass it on and call none of its members.
package com.google.mlkit.genai.common

interface DownloadCallback
