package systems.belvivio.app;

/**
 * The R class, the resource identifier table. It holds the nested resource classes for
 * animations, arrays, colours, dimensions, drawables, fonts, view identifiers, layouts,
 * menus, mipmaps, plurals, raw resources and strings.
 */
public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int enter_up = 2130771996;
        public static int exit_down = 2130771997;
        public static int hold = 2130771999;
        public static int slide_in_left = 2130772015;
        public static int slide_in_right = 2130772016;
        public static int slide_out_left = 2130772017;
        public static int slide_out_right = 2130772018;
    }

    public static final class array {
        private array() {}

        public static int appearance_entries = 2130903040;
        public static int appearance_values = 2130903041;
        public static int language_entries = 2130903047;
        public static int language_values = 2130903048;
        public static int poll_entries = 2130903049;
        public static int poll_values = 2130903050;
        public static int swipe_entries = 2130903051;
        public static int swipe_values = 2130903052;
        public static int upload_mode_entries = 2130903053;
        public static int upload_mode_values = 2130903054;
        public static int voice_ask_person_queries = 2130903055;
        public static int voice_ask_queries = 2130903056;
        public static int voice_start_names = 2130903057;
        public static int voice_stop_names = 2130903058;
    }

    public static final class color {
        private color() {}

        public static int action = 2131099675;
        public static int app_background = 2131099678;
        public static int brand_on_primary = 2131099684;
        public static int brand_primary = 2131099685;
        public static int brand_primary_container = 2131099686;
        public static int brand_primary_dark = 2131099687;
        public static int card_device = 2131099702;
        public static int cardinal = 2131099703;
        public static int cardinal_dark = 2131099704;
        public static int comment = 2131099709;
        public static int comment_tint = 2131099710;
        public static int delete = 2131099722;
        public static int divider = 2131099765;
        public static int hatch = 2131099770;
        public static int hatch_locked = 2131099771;
        public static int hatch_vault = 2131099772;
        public static int ink = 2131099775;
        public static int inline_value = 2131099776;
        public static int launcher_background = 2131099777;
        public static int log_background = 2131099778;
        public static int log_text = 2131099779;
        public static int logo_ink = 2131099780;
        public static int nav_item = 2131100405;
        public static int notice_error = 2131100406;
        public static int on_action = 2131100409;
        public static int paper = 2131100410;
        public static int pending_row = 2131100411;
        public static int pinned = 2131100412;
        public static int provisional = 2131100422;
        public static int ripple = 2131100423;
        public static int ripple_on_action = 2131100426;
        public static int row_unread = 2131100427;
        public static int selector_on_thumb = 2131100432;
        public static int selector_thumb = 2131100433;
        public static int selector_thumb_edge = 2131100434;
        public static int selector_track = 2131100435;
        public static int shared = 2131100436;
        public static int shared_with_me = 2131100437;
        public static int status_error = 2131100438;
        public static int status_ok = 2131100439;
        public static int status_warn = 2131100440;
        public static int surface = 2131100441;
        public static int surface_locked = 2131100442;
        public static int swipe_comment = 2131100443;
        public static int switch_outline = 2131100444;
        public static int switch_thumb = 2131100445;
        public static int switch_track = 2131100452;
        public static int tag_1 = 2131100453;
        public static int tag_10 = 2131100454;
        public static int tag_10_alt = 2131100455;
        public static int tag_10_alt_tint = 2131100456;
        public static int tag_10_tint = 2131100457;
        public static int tag_1_alt = 2131100458;
        public static int tag_1_alt_tint = 2131100459;
        public static int tag_1_tint = 2131100460;
        public static int tag_2 = 2131100461;
        public static int tag_2_alt = 2131100462;
        public static int tag_2_alt_tint = 2131100463;
        public static int tag_2_tint = 2131100464;
        public static int tag_3 = 2131100465;
        public static int tag_3_alt = 2131100466;
        public static int tag_3_alt_tint = 2131100467;
        public static int tag_3_tint = 2131100468;
        public static int tag_4 = 2131100469;
        public static int tag_4_alt = 2131100470;
        public static int tag_4_alt_tint = 2131100471;
        public static int tag_4_tint = 2131100472;
        public static int tag_5 = 2131100473;
        public static int tag_5_alt = 2131100474;
        public static int tag_5_alt_tint = 2131100475;
        public static int tag_5_tint = 2131100476;
        public static int tag_6 = 2131100477;
        public static int tag_6_alt = 2131100478;
        public static int tag_6_alt_tint = 2131100479;
        public static int tag_6_tint = 2131100480;
        public static int tag_7 = 2131100481;
        public static int tag_7_alt = 2131100482;
        public static int tag_7_alt_tint = 2131100483;
        public static int tag_7_tint = 2131100484;
        public static int tag_8 = 2131100485;
        public static int tag_8_alt = 2131100486;
        public static int tag_8_alt_tint = 2131100487;
        public static int tag_8_tint = 2131100488;
        public static int tag_9 = 2131100489;
        public static int tag_9_alt = 2131100490;
        public static int tag_9_alt_tint = 2131100491;
        public static int tag_9_tint = 2131100492;
        public static int text_primary = 2131100493;
        public static int text_secondary = 2131100494;
        public static int transfer_bluetooth = 2131100497;
        public static int unread = 2131100498;
    }

    public static final class dimen {
        private dimen() {}

        public static int frame_radius = 2131165334;
    }

    public static final class drawable {
        private drawable() {}

        public static int dialog_paper = 2131230873;
        public static int ic_add = 2131230878;
        public static int ic_bell = 2131230881;
        public static int ic_bluetooth = 2131230882;
        public static int ic_card = 2131230889;
        public static int ic_charging = 2131230890;
        public static int ic_check = 2131230891;
        public static int ic_close = 2131230894;
        public static int ic_comment = 2131230895;
        public static int ic_copy = 2131230896;
        public static int ic_down = 2131230897;
        public static int ic_edit = 2131230898;
        public static int ic_file = 2131230899;
        public static int ic_file_note = 2131230900;
        public static int ic_folder = 2131230901;
        public static int ic_gesture_power = 2131230902;
        public static int ic_gesture_tap = 2131230903;
        public static int ic_kit = 2131230905;
        public static int ic_label = 2131230906;
        public static int ic_launcher_foreground = 2131230907;
        public static int ic_launcher_monochrome = 2131230908;
        public static int ic_link = 2131230909;
        public static int ic_lock = 2131230910;
        public static int ic_logo = 2131230911;
        public static int ic_loop = 2131230912;
        public static int ic_mark = 2131230916;
        public static int ic_meta_clock = 2131230917;
        public static int ic_meta_import = 2131230918;
        public static int ic_meta_mac = 2131230919;
        public static int ic_meta_mic = 2131230920;
        public static int ic_meta_people = 2131230921;
        public static int ic_meta_phone = 2131230922;
        public static int ic_meta_tutorial = 2131230923;
        public static int ic_more_vert = 2131230924;
        public static int ic_nav_account = 2131230929;
        public static int ic_nav_blank = 2131230930;
        public static int ic_nav_confidential = 2131230931;
        public static int ic_nav_devices = 2131230932;
        public static int ic_nav_notes = 2131230933;
        public static int ic_nav_recordings = 2131230934;
        public static int ic_nav_rules = 2131230935;
        public static int ic_nav_shared = 2131230936;
        public static int ic_nav_vault = 2131230937;
        public static int ic_notice_error = 2131230938;
        public static int ic_notif_card = 2131230939;
        public static int ic_notif_fetch_fast = 2131230940;
        public static int ic_notif_fetch_fast_1 = 2131230941;
        public static int ic_notif_fetch_fast_10 = 2131230942;
        public static int ic_notif_fetch_fast_2 = 2131230943;
        public static int ic_notif_fetch_fast_3 = 2131230944;
        public static int ic_notif_fetch_fast_4 = 2131230945;
        public static int ic_notif_fetch_fast_5 = 2131230946;
        public static int ic_notif_fetch_fast_6 = 2131230947;
        public static int ic_notif_fetch_fast_7 = 2131230948;
        public static int ic_notif_fetch_fast_8 = 2131230949;
        public static int ic_notif_fetch_fast_9 = 2131230950;
        public static int ic_notif_fetch_slow = 2131230951;
        public static int ic_notif_fetch_slow_1 = 2131230952;
        public static int ic_notif_fetch_slow_10 = 2131230953;
        public static int ic_notif_fetch_slow_2 = 2131230954;
        public static int ic_notif_fetch_slow_3 = 2131230955;
        public static int ic_notif_fetch_slow_4 = 2131230956;
        public static int ic_notif_fetch_slow_5 = 2131230957;
        public static int ic_notif_fetch_slow_6 = 2131230958;
        public static int ic_notif_fetch_slow_7 = 2131230959;
        public static int ic_notif_fetch_slow_8 = 2131230960;
        public static int ic_notif_fetch_slow_9 = 2131230961;
        public static int ic_notif_process = 2131230962;
        public static int ic_notif_process_1 = 2131230963;
        public static int ic_notif_rec = 2131230964;
        public static int ic_notif_rec_1 = 2131230965;
        public static int ic_notif_rec_10 = 2131230966;
        public static int ic_notif_rec_11 = 2131230967;
        public static int ic_notif_rec_12 = 2131230968;
        public static int ic_notif_rec_13 = 2131230969;
        public static int ic_notif_rec_14 = 2131230970;
        public static int ic_notif_rec_15 = 2131230971;
        public static int ic_notif_rec_16 = 2131230972;
        public static int ic_notif_rec_2 = 2131230973;
        public static int ic_notif_rec_3 = 2131230974;
        public static int ic_notif_rec_4 = 2131230975;
        public static int ic_notif_rec_5 = 2131230976;
        public static int ic_notif_rec_6 = 2131230977;
        public static int ic_notif_rec_7 = 2131230978;
        public static int ic_notif_rec_8 = 2131230979;
        public static int ic_notif_rec_9 = 2131230980;
        public static int ic_notif_send = 2131230981;
        public static int ic_notif_send_1 = 2131230982;
        public static int ic_notif_send_10 = 2131230983;
        public static int ic_notif_send_2 = 2131230984;
        public static int ic_notif_send_3 = 2131230985;
        public static int ic_notif_send_4 = 2131230986;
        public static int ic_notif_send_5 = 2131230987;
        public static int ic_notif_send_6 = 2131230988;
        public static int ic_notif_send_7 = 2131230989;
        public static int ic_notif_send_8 = 2131230990;
        public static int ic_notif_send_9 = 2131230991;
        public static int ic_notif_wait_1 = 2131230992;
        public static int ic_notification = 2131230993;
        public static int ic_notification_transfer = 2131230994;
        public static int ic_pin = 2131230995;
        public static int ic_pin_filled = 2131230996;
        public static int ic_player_download = 2131230997;
        public static int ic_player_pause = 2131230998;
        public static int ic_player_play = 2131230999;
        public static int ic_record_mic = 2131231000;
        public static int ic_safe = 2131231001;
        public static int ic_search = 2131231002;
        public static int ic_settings = 2131231004;
        public static int ic_share = 2131231005;
        public static int ic_share_people_add = 2131231006;
        public static int ic_shortcut_record = 2131231007;
        public static int ic_shortcut_record_now = 2131231008;
        public static int ic_shortcut_record_stop = 2131231009;
        public static int ic_sparkle = 2131231010;
        public static int ic_stage_deep = 2131231011;
        public static int ic_stage_docs = 2131231012;
        public static int ic_stage_fast = 2131231013;
        public static int ic_stage_recap = 2131231014;
        public static int ic_stage_received = 2131231015;
        public static int ic_stage_retouched = 2131231016;
        public static int ic_step_check = 2131231017;
        public static int ic_step_clock = 2131231018;
        public static int ic_step_error = 2131231019;
        public static int ic_step_skip = 2131231020;
        public static int ic_theme_people = 2131231021;
        public static int ic_tune = 2131231022;
        public static int ic_up = 2131231023;
        public static int ic_upload = 2131231024;
        public static int ic_vault_in = 2131231025;
        public static int ic_vault_out = 2131231026;
        public static int ic_wifi = 2131231027;
        public static int ill_card = 2131231028;
        public static int ill_computer = 2131231029;
        public static int ill_mic = 2131231030;
        public static int ill_phone = 2131231031;
        public static int ill_pin = 2131231032;
        public static int row_pending = 2131231107;
        public static int row_server = 2131231108;
        public static int widget_background = 2131231112;
        public static int widget_grey_bg = 2131231113;
    }

    public static final class font {
        private font() {}

        public static int inter = 2131296256;
        public static int inter_bold = 2131296257;
        public static int inter_medium = 2131296258;
        public static int inter_regular = 2131296259;
        public static int newsreader_italic = 2131296260;
        public static int newsreader_medium = 2131296261;
        public static int newsreader_text = 2131296262;
        public static int unbounded_extrabold = 2131296263;
    }

    public static final class id {
        private id() {}

        public static int assistantMainOnly = 2131361871;
        public static int autoSwitch = 2131361877;
        public static int baseUrlInput = 2131361879;
        public static int baseUrlLayout = 2131361880;
        public static int buttonPrimary = 2131361893;
        public static int deviceRows = 2131361936;
        public static int deviceStatus = 2131361937;
        public static int deviceTokenInput = 2131361938;
        public static int deviceTokenLayout = 2131361939;
        public static int fab_room = 2131361969;
        public static int fastScrollSection = 2131361971;
        public static int fastScrollTop = 2131361972;
        public static int focus_mark = 2131361989;
        public static int forgetButton = 2131361991;
        public static int importButton = 2131362015;
        public static int intranetHost = 2131362018;
        public static int keyStatus = 2131362025;
        public static int keyboard_following = 2131362026;
        public static int listButton = 2131362036;
        public static int localCard = 2131362039;
        public static int localRows = 2131362040;
        public static int logText = 2131362042;
        public static int mainList = 2131362045;
        public static int mainNav = 2131362046;
        public static int mainPages = 2131362047;
        public static int mainRefresh = 2131362048;
        public static int mainRoot = 2131362049;
        public static int mainScroll = 2131362050;
        public static int nav_confidential = 2131362109;
        public static int nav_notes = 2131362110;
        public static int nav_recordings = 2131362111;
        public static int nav_rules = 2131362112;
        public static int nav_settings = 2131362113;
        public static int nav_shared = 2131362114;
        public static int nav_vault = 2131362115;
        public static int participantsChosen = 2131362154;
        public static int participantsInput = 2131362155;
        public static int participantsSuggestions = 2131362156;
        public static int participantsSuggestionsLabel = 2131362157;
        public static int pullNewButton = 2131362172;
        public static int scrollEvents = 2131362192;
        public static int settingsContainer = 2131362212;
        public static int settingsToolbar = 2131362213;
        public static int state_card_icon = 2131362241;
        public static int state_card_name = 2131362242;
        public static int state_mark = 2131362243;
        public static int state_reach = 2131362244;
        public static int state_recorder = 2131362245;
        public static int state_root = 2131362246;
        public static int systemScroll = 2131362254;
        public static int systemSettings = 2131362255;
        public static int unavailableRow = 2131362302;
        public static int uploadButton = 2131362307;
        public static int version_action = 2131362309;
        public static int version_running = 2131362310;
        public static int widget_battery = 2131362319;
        public static int widget_detail = 2131362320;
        public static int widget_root = 2131362321;
        public static int wifiImportButton = 2131362322;
        public static int wifiImportHint = 2131362323;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
        public static int activity_recorder = 2131558429;
        public static int activity_settings = 2131558430;
        public static int dialog_manual_token = 2131558449;
        public static int dialog_participants = 2131558450;
        public static int pref_switch = 2131558513;
        public static int pref_version = 2131558514;
        public static int widget_recorder = 2131558535;
        public static int widget_state = 2131558536;
        public static int widget_state_clear = 2131558537;
        public static int widget_state_grey = 2131558538;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
    }

    public static final class plurals {
        private plurals() {}

        public static int assistants_demander_pour_themes = 2131820544;
        public static int lexicon_offer_repeated = 2131820545;
        public static int notice_waiting_text = 2131820547;
        public static int sealed_titles_pas_encore_ouverts = 2131820548;
        public static int sealed_titles_reconnexion = 2131820549;
        public static int sensitive_review_pill = 2131820550;
        public static int spaces_context_count = 2131820551;
        public static int transcript_activity_corrigee_changements = 2131820552;
        public static int transcript_activity_corrigee_inchangees = 2131820553;
    }

    public static final class raw {
        private raw() {}

        public static int sceau = 2131886081;
    }

    public static final class string {
        public static int about_autre = 2131951643;
        public static int about_consentement = 2131951644;
        public static int about_delai_depasse = 2131951645;
        public static int about_envoyee = 2131951646;
        public static int about_question = 2131951647;
        public static int about_reglees_par = 2131951648;
        public static int about_reglees_par_2 = 2131951649;
        public static int about_retirer_information = 2131951650;
        public static int about_section_adresse_contact_manquante = 2131951651;
        public static int about_section_aucun_appareil_pour_instant = 2131951652;
        public static int about_section_aucune_demande_pour_instant = 2131951653;
        public static int about_section_branche = 2131951654;
        public static int about_section_contacter_administrateur = 2131951655;
        public static int about_section_demande_envoyee_administrateurs = 2131951656;
        public static int about_section_demande_lue_par_administrateurs_votre = 2131951657;
        public static int about_section_demande_non_envoyee = 2131951658;
        public static int about_section_demande_suivie_jusqu_sa_reponse = 2131951659;
        public static int about_section_demande_traitee = 2131951660;
        public static int about_section_demander_retrait = 2131951661;
        public static int about_section_demandes_membres = 2131951662;
        public static int about_section_demandes_traiter = 2131951663;
        public static int about_section_detail = 2131951664;
        public static int about_section_ecrire_administrateur = 2131951665;
        public static int about_section_ecrire_administrateurs = 2131951666;
        public static int about_section_envoyee = 2131951667;
        public static int about_section_envoyer = 2131951668;
        public static int about_section_gestion_conclave = 2131951669;
        public static int about_section_modifier_regles = 2131951670;
        public static int about_section_motif_lu_par_membre_demande = 2131951671;
        public static int about_section_motif_refus = 2131951672;
        public static int about_section_precision_facultative = 2131951673;
        public static int about_section_refus_non_envoye = 2131951674;
        public static int about_section_refuser_demande = 2131951675;
        public static int about_section_regle = 2131951676;
        public static int about_section_regler = 2131951677;
        public static int about_section_regles_conclave = 2131951678;
        public static int about_section_regles_cours = 2131951679;
        public static int about_section_repondre = 2131951680;
        public static int about_section_reponse = 2131951681;
        public static int about_section_reponse_2 = 2131951682;
        public static int about_section_reponse_attendue_avant = 2131951683;
        public static int about_section_reponse_attendue_dans_mois_chaque = 2131951684;
        public static int about_section_reponse_lue_par_membre_dans = 2131951685;
        public static int about_section_reponse_non_envoyee = 2131951686;
        public static int about_section_sans_message = 2131951687;
        public static int about_section_venir_avec_prochaine_mise_jour = 2131951688;
        public static int about_section_vu = 2131951689;
        public static int about_traitee = 2131951690;
        public static int access_button_avec = 2131951691;
        public static int access_button_gerer = 2131951692;
        public static int access_button_qui = 2131951693;
        public static int access_button_recu = 2131951694;
        public static int access_events_1_personne = 2131951695;
        public static int access_events_acces_retire = 2131951696;
        public static int access_events_aes_256_gcm_cle_dans = 2131951697;
        public static int access_events_ancree_hors_conclave = 2131951698;
        public static int access_events_appareil_approuve_par_membre = 2131951699;
        public static int access_events_assistant_pour = 2131951700;
        public static int access_events_attente_relais = 2131951701;
        public static int access_events_audio_chiffre_sur_appareil = 2131951702;
        public static int access_events_audio_clair_temps_passe = 2131951703;
        public static int access_events_audio_ecoute = 2131951704;
        public static int access_events_audio_envoye_clair = 2131951705;
        public static int access_events_audio_ouvert_pour = 2131951706;
        public static int access_events_audio_ouvert_votre_agent = 2131951707;
        public static int access_events_audio_recu = 2131951708;
        public static int access_events_audio_recu_chiffre = 2131951709;
        public static int access_events_audio_recu_clair = 2131951710;
        public static int access_events_avant_envoi_conclave = 2131951711;
        public static int access_events_chaine_rompue = 2131951712;
        public static int access_events_chaine_verifiee = 2131951713;
        public static int access_events_chaine_verifier = 2131951714;
        public static int access_events_chiffre_telecharge_pour_verification = 2131951715;
        public static int access_events_cle_audio_conclave = 2131951716;
        public static int access_events_cle_audio_conclave_2 = 2131951717;
        public static int access_events_cle_confiee_conclave_pour_tache = 2131951718;
        public static int access_events_cle_dans_lien_seulement = 2131951719;
        public static int access_events_cle_demandee_votre_telephone = 2131951720;
        public static int access_events_cle_emballee_pour_chaque_destinataire = 2131951721;
        public static int access_events_cle_emballee_pour_chaque_lecteur = 2131951722;
        public static int access_events_cle_liberee_par_telephone_auteur = 2131951723;
        public static int access_events_cle_liberee_pour_cette_tache = 2131951724;
        public static int access_events_cle_objet_emballee_x25519_hkdf = 2131951725;
        public static int access_events_cle_telephone_auteur = 2131951726;
        public static int access_events_cle_texte_membre = 2131951727;
        public static int access_events_cles_enveloppe = 2131951728;
        public static int access_events_compte_rendu_exporte = 2131951729;
        public static int access_events_compte_rendu_ouvert = 2131951730;
        public static int access_events_conclave_ecrit_compte_rendu = 2131951731;
        public static int access_events_conclave_ecrit_titre = 2131951732;
        public static int access_events_conclave_fait_finition = 2131951733;
        public static int access_events_conclave_propose_correction = 2131951734;
        public static int access_events_conclave_refait_transcription_avec_conte = 2131951735;
    }
}
