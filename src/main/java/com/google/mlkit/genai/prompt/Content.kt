/*
 * Content pairs an Int role with a fixed list of parts. Its constructor is private, so only
 * Builder.build can create one, and build rejects an empty part list. Builder gathers the role and
 * parts in mutable state, and build snapshots them. The top-level content functions set the role
 * first and then run the caller's block, so a role set inside the block wins.
 */
package com.google.mlkit.genai.prompt

import android.graphics.Bitmap

/** Representation for the request or response of an API call. */
public class Content private constructor(@Content.Role public val role: Int, public val parts: List<Part>) {
  /**
   * The constants are plain Ints. Nothing in Builder checks a role against them, so any Int passes
   * through to build.
   */
  @Retention(AnnotationRetention.RUNTIME)
  public annotation class Role {
    public companion object {
      public const val USER: Int = 0
      public const val MODEL: Int = 1
    }
  }

  /**
   * Returns a new [Content.Builder].
   *
   * For example, to build a [Content] with [TextPart]:
   * ```
   * val content = Content.builder().setRole(Role.USER).addPart(TextPart("Hello")).build()
   * ```
   *
   * To build a [Content] with [ImagePart]:
   * ```
   * val content = Content.builder().setRole(Role.USER).addPart(ImagePart(bitmap)).build()
   * ```
   *
   * To build a [Content] with [TextPart] and [ImagePart]:
   * ```
   * val content =
   *   Content.builder()
   *     .setRole(Role.USER)
   *     .addPart(TextPart("Hello"))
   *     .addPart(ImagePart(bitmap))
   *     .build()
   * ```
   */
  public class Builder {
    /**
     * The default of 0 equals Role.USER. The property is a public var, so it can also be assigned
     * directly without the fluent setters.
     */
    public var role: Int = 0
    private val parts: MutableList<Part> = mutableListOf()

    /** Sets the role of the content. */
    public fun role(@Role role: Int): Builder {
      this.role = role
      return this
    }

    /**
     * This does the same thing as role(). Both return the builder so calls can be chained.
     */
    public fun setRole(@Role role: Int): Builder {
      this.role = role
      return this
    }

    public fun addPart(part: Part): Builder {
      this.parts.add(part)
      return this
    }

    /** Add a [TextPart] to the content. */
    public fun text(text: String): Builder {
      return addPart(TextPart(text))
    }

    /** Add an [ImagePart] to the content. */
    public fun image(bitmap: Bitmap): Builder {
      return addPart(ImagePart(bitmap))
    }

    /** Add a [Part] to the content. */
    public fun parts(vararg part: Part): Builder {
      // Calling this with no arguments adds nothing, and build would still fail if no other part
      // was added.
      this.parts.addAll(part)
      return this
    }

    public fun build(): Content {
      // An empty builder throws IllegalArgumentException here instead of producing a Content with
      // no parts.
      require(parts.isNotEmpty()) { "Parts cannot be empty" }
      // toList copies the parts, so adding parts to this builder later does not change a Content
      // that was already built.
      return Content(role, parts.toList())
    }
  }

  public companion object {
    public fun builder(): Builder {
      return Builder()
    }
  }
}

/** Builds a [Content] with the given role, configured by [init]. */
public fun content(@Content.Role role: Int, init: Content.Builder.() -> Unit): Content {
  val builder = Content.builder()
  builder.setRole(role)
  // init runs after setRole. For example, content(Role.MODEL) { role(Role.USER); text("x") }
  // builds a Content with the USER role.
  builder.init()
  return builder.build()
}

/** Builds a [Content] with the [Content.Role.USER] role, configured by [init]. */
public fun content(init: Content.Builder.() -> Unit): Content {
  return content(Content.Role.USER, init)
}
