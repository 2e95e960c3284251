/*
 * Immutable settings record covering update prompts, a package uninstall notice, domain and
 * referer strings, and player install details.
 */
package com.ixvivo.net.model

/**
 * No field has a default, so every value must be supplied at construction.
 */
data class Config(

    val update_isforce: Boolean,

    val update_isapk: Boolean,

    val update_title: String,

    val update_content: String,

    val update_build: Int,

    val update_version: String,



    val update_link: String,

    val pkg_uninstall: String,
    val pkg_uninstall_content: String,

    val domain_cfg: String,

    val referer_cfg: String,

    val enable_install_player: Boolean,

    val title_player: String,
    val description_player: String,
    val link_download_player: String,
    val package_name_player: String,
    val player_versionbuild: Int,

    val domain_api: String,
    val force_apk_player: Boolean,
    val referer_play: String

)
